/*
 * A no-argument callable that passes the shared currentDevice Ref to `gen_onPause_fn`, so the
 * target reads the device the Ref holds at call time.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import uts.sdk.modules.ljrmDlnaCast.DlnaDevice

internal class OnPauseCallback (private val currentDevice: Ref<DlnaDevice>): () -> Unit {
    override fun invoke() {
        GenComponentsDlnaCastPanelDlnaCastPanel.`setup$lambda$18$gen_onPause_fn`(this.currentDevice  )}
    
    ;
}
