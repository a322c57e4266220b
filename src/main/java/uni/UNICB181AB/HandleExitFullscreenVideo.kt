/*
 * Leaves fullscreen video by passing the shared, nullable video-context ref to the shell's exit
 * function.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import uts.sdk.modules.DCloudUniVideo.VideoContext

class HandleExitFullscreenVideo: () -> Unit {
	/**
	 * It passes the Ref itself, so the callee sees whatever context is current when it exits.
	 */
	open var fullscreenVideoContext: Ref<VideoContext?>
	constructor(fullscreenVideoContext: Ref<VideoContext?>) {
		this.fullscreenVideoContext = fullscreenVideoContext
	}
	override fun invoke() {
		return GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_handleExitFullscreenVideo_fn`(this.fullscreenVideoContext)
	}
}
