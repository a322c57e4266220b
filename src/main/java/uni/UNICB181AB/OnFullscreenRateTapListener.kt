/*
 * Adapts the rate-tap handler to a no-argument callback, as a tap brings no event data; the rate
 * steps, current rate and video context come in through the constructor instead.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import uts.sdk.modules.DCloudUniVideo.VideoContext

// Passes taps on the fullscreen playback-rate control to the shell's handler.
internal class OnFullscreenRateTapListener(private val fullscreenRateSteps: UTSArray<Number>, private val fullscreenVideoRate: Ref<Number>, private val fullscreenVideoContext: Ref<VideoContext>): () -> Unit {
    override fun invoke() {
        GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_onFullscreenRateTap_fn`(fullscreenRateSteps, fullscreenVideoRate, fullscreenVideoContext);
    }
}
