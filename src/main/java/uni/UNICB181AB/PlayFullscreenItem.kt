/*
 * Bundles the fullscreen video state refs into a callable that takes an index. The shell component
 * can then pass it around as a plain function value. Each call forwards all ten refs plus the
 * index to a static helper on the shell component.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import uts.sdk.modules.DCloudUniVideo.VideoContext

internal class PlayFullscreenItem(
	private val fullscreenVideoPlaylist: Ref<UTSArray<FullscreenVideoItem>>,
	private val fullscreenVideoIndex: Ref<Number>,
	private val fullscreenVideoTitle: Ref<String>,
	private val fullscreenVideoCurrentTime: Ref<Number>,
	private val fullscreenVideoVisible: Ref<Boolean>,
	private val fullscreenVideoSrc: Ref<String>,
	private val fullscreenVideoContext: Ref<VideoContext?>,
	private val fullscreenVideoInitialTime: Ref<Number>,
	private val fullscreenVideoKey: Ref<Number>,
	private val fullscreenVideoRate: Ref<Number>
) : (Number) -> Unit {

	/**
	 * No range check is made on the index here. Because every ref is shared, any write the helper
	 * makes is seen by all holders of the same refs.
	 */
	override fun invoke(index: Number) {
		GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_playFullscreenItem_fn`(
			fullscreenVideoPlaylist,
			fullscreenVideoIndex,
			fullscreenVideoTitle,
			fullscreenVideoCurrentTime,
			fullscreenVideoVisible,
			fullscreenVideoSrc,
			fullscreenVideoContext,
			fullscreenVideoInitialTime,
			fullscreenVideoKey,
			fullscreenVideoRate,
			index
		)
	}
}
