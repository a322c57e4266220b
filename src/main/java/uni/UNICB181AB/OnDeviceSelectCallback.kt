/*
 * A callable that takes a Number index and passes it to `gen_onDeviceSelect_fn` after the device
 * list, the current device, the panel instance, the status text and the pendingCast box. The
 * target therefore works on this shared state, not on copies.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import kotlin.jvm.internal.Ref.BooleanRef
import uts.sdk.modules.ljrmDlnaCast.DlnaDevice

internal class OnDeviceSelectCallback (private val devices: Ref<UTSArray<DlnaDevice>>, private val currentDevice: Ref<DlnaDevice>, private val panel: GenComponentsDlnaCastPanelDlnaCastPanel, private val castStatusText: Ref<String>, private val pendingCast: BooleanRef): (Number) -> Unit {
    override fun invoke(index: Number) {
        GenComponentsDlnaCastPanelDlnaCastPanel.`setup$lambda$18$gen_onDeviceSelect_fn`(this.devices, this.currentDevice, this.panel, this.castStatusText, this.pendingCast, index  )}
    
    ;
}
