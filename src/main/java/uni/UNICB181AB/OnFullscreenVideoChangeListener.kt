package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import uts.sdk.modules.DCloudUniVideo.UniVideoFullScreenChangeEvent
import uts.sdk.modules.DCloudUniVideo.VideoContext

// Passes fullscreen enter/exit events of the video player to the shell's handler.
internal class OnFullscreenVideoChangeListener(private val fullscreenVideoIsFullscreen: Ref<Boolean>, private val fullscreenVideoControlsShow: Ref<Boolean>, private val fullscreenVideoContext: Ref<VideoContext>, private val fullscreenVideoSrc: Ref<String>, private val fullscreenVideoRate: Ref<Number>, private val bridge: WebviewBridge, private val fullscreenVideoCurrentTime: Ref<Number>, private val fullscreenVideoIndex: Ref<Number>, private val fullscreenVideoVisible: Ref<Boolean>): (event: UniVideoFullScreenChangeEvent) -> Unit {
    /**
     * Three Ref<Boolean> and three Ref<Number> values are passed by position. Reordering them still
     * compiles but would swap, for example, the fullscreen flag with the visibility flag.
     */
    override fun invoke(event: UniVideoFullScreenChangeEvent) {
        GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_onFullscreenVideoChange_fn`(fullscreenVideoIsFullscreen, fullscreenVideoControlsShow, fullscreenVideoContext, fullscreenVideoSrc, fullscreenVideoRate, bridge, fullscreenVideoCurrentTime, fullscreenVideoIndex, fullscreenVideoVisible, event);
    }
}
