/*
 * Holds an audio player's state as one object: a playlist of AudioItem, the current index and
 * item, playback and display flags, and a BackgroundAudioManager, next to function-typed members
 * for its actions.
 */
package uni.UNICB181AB

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject
import uts.sdk.modules.DCloudUniGetBackgroundAudioManager.BackgroundAudioManager

/**
 * Actions are function-typed properties, so callers invoke them as fields, e.g. player.next().
 */
open class AudioPlayer(
	@JsonNotNull
	var playlist: UTSArray<AudioItem>,

	@JsonNotNull
	var currentIndex: Number,

	@JsonNotNull
	var isPlaying: Boolean = false,

	@JsonNotNull
	var audioManager: BackgroundAudioManager,

	@JsonNotNull
	var showPlayer: Boolean = false,

	@JsonNotNull
	var isExpanded: Boolean = false,

	@JsonNotNull
	var currentAudio: AudioItem,

	/**
	 * 播放器对外暴露的方法集
	 */
	var init: () -> Unit,
	var setPlaylist: (playlist: UTSArray<AudioItem>) -> Unit,
	var playItem: (index: Number) -> Unit,
	var togglePlay: () -> Unit,
	var prev: () -> Unit,
	var next: () -> Unit,
	var play: (item: AudioItem) -> Unit,
	var markUserStopped: () -> Unit
) : UTSObject()
