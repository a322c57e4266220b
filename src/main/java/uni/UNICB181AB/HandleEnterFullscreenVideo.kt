/*
 * Starts fullscreen playback of a playlist at a given index by passing the shell the video
 * context, playlist and rate refs, the item-playing function and the call's arguments. The
 * playlist and start index come from the caller on each call. The refs are shared reactive state
 * that the callee can read or replace.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import kotlin.reflect.KFunction
import uts.sdk.modules.DCloudUniVideo.VideoContext

class HandleEnterFullscreenVideo: (playlist: UTSArray<FullscreenVideoItem>, startIndex: Number) -> Unit {
	open var fullscreenVideoContext: Ref<VideoContext?>
	open var fullscreenVideoPlaylist: Ref<UTSArray<FullscreenVideoItem>>
	open var fullscreenVideoRate: Ref<Number>
	open var playFullscreenItem: KFunction<Unit>
	constructor(fullscreenVideoContext: Ref<VideoContext?>, fullscreenVideoPlaylist: Ref<UTSArray<FullscreenVideoItem>>, fullscreenVideoRate: Ref<Number>, playFullscreenItem: KFunction<Unit>) {
		this.fullscreenVideoContext = fullscreenVideoContext
		this.fullscreenVideoPlaylist = fullscreenVideoPlaylist
		this.fullscreenVideoRate = fullscreenVideoRate
		this.playFullscreenItem = playFullscreenItem
	}
	/**
	 * No bounds check is made here, so startIndex reaches the callee exactly as given.
	 */
	override fun invoke(playlist: UTSArray<FullscreenVideoItem>, startIndex: Number) {
		return GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_handleEnterFullscreenVideo_fn`(this.fullscreenVideoContext, this.fullscreenVideoPlaylist, this.fullscreenVideoRate, this.playFullscreenItem, playlist, startIndex)
	}
}
