/*
 * Adapts the shell's controls-toggle handler to the callback type the fullscreen video player
 * expects, carrying the one visibility flag it needs.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import uts.sdk.modules.DCloudUniVideo.UniVideoControlsToggleEvent

// Passes fullscreen video controls-toggle events to the shell's handler.
internal class OnFullscreenControlsToggleListener(private val fullscreenVideoControlsShow: Ref<Boolean>): (event: UniVideoControlsToggleEvent) -> Unit {
    override fun invoke(event: UniVideoControlsToggleEvent) {
        GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_onFullscreenControlsToggle_fn`(fullscreenVideoControlsShow, event);
    }
}
