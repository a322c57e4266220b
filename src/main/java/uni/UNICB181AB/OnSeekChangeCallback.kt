/*
 * A slider-change handler that forwards the shared currentDevice Ref and then the incoming
 * UniSliderChangeEvent to `gen_onSeekChange_fn`. It keeps no state of its own beyond that Ref.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.framework.UniSliderChangeEvent
import io.dcloud.uniapp.vue.Ref
import uts.sdk.modules.ljrmDlnaCast.DlnaDevice

internal class OnSeekChangeCallback (private val currentDevice: Ref<DlnaDevice>): (UniSliderChangeEvent) -> Unit {
    override fun invoke(event: UniSliderChangeEvent) {
        GenComponentsDlnaCastPanelDlnaCastPanel.`setup$lambda$18$gen_onSeekChange_fn`(this.currentDevice, event  )}
    
    ;
}
