package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import uts.sdk.modules.DCloudUniVideo.UniVideoTimeUpdateEvent

// Passes playback position updates of the fullscreen video to the shell's handler.
internal class OnFullscreenVideoTimeUpdateListener(private val fullscreenVideoCurrentTime: Ref<Number>): (event: UniVideoTimeUpdateEvent) -> Unit {
    /**
     * Only the fullscreenVideoCurrentTime holder is passed, so this handler receives no other
     * player state.
     */
    override fun invoke(event: UniVideoTimeUpdateEvent) {
        GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_onFullscreenVideoTimeUpdate_fn`(fullscreenVideoCurrentTime, event);
    }
}
