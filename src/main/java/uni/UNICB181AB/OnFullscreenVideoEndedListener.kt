/*
 * Adapts the shell's end-of-playback handler to a no-argument callback; everything the handler
 * needs, from the playlist and current index to the player context and bridge, is captured at
 * construction.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import kotlin.reflect.KFunction
import uts.sdk.modules.DCloudUniVideo.VideoContext

// Passes the end of fullscreen playback to the shell's handler.
internal class OnFullscreenVideoEndedListener(private val fullscreenVideoIndex: Ref<Number>, private val fullscreenVideoPlaylist: Ref<UTSArray<FullscreenVideoItem>>, private val playFullscreenItem: KFunction<Unit>, private val fullscreenVideoContext: Ref<VideoContext>, private val fullscreenVideoCurrentTime: Ref<Number>, private val fullscreenVideoSrc: Ref<String>, private val bridge: WebviewBridge, private val fullscreenVideoVisible: Ref<Boolean>, private val fullscreenVideoIsFullscreen: Ref<Boolean>): () -> Unit {
    override fun invoke() {
        // The two Ref<Number> and two Ref<Boolean> arguments would still compile if swapped, so
        // keep this order in step with the handler's parameters.
        GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_onFullscreenVideoEnded_fn`(fullscreenVideoIndex, fullscreenVideoPlaylist, playFullscreenItem, fullscreenVideoContext, fullscreenVideoCurrentTime, fullscreenVideoSrc, bridge, fullscreenVideoVisible, fullscreenVideoIsFullscreen);
    }
}
