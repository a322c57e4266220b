/*
 * A no-argument callable that hands the current device, the stopPositionPolling reference, the
 * pendingCast box, mode and castStatusText to `gen_onStopCast_fn`. Mode and castStatusText are
 * both Ref<String>, so only their position keeps them apart.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.reflect.KFunction
import uts.sdk.modules.ljrmDlnaCast.DlnaDevice

internal class OnStopCastCallback (private val currentDevice: Ref<DlnaDevice>, private val stopPositionPolling: KFunction<Unit>, private val pendingCast: BooleanRef, private val mode: Ref<String>, private val castStatusText: Ref<String>): () -> Unit {
    override fun invoke() {
        GenComponentsDlnaCastPanelDlnaCastPanel.`setup$lambda$18$gen_onStopCast_fn`(this.currentDevice, this.stopPositionPolling, this.pendingCast, this.mode, this.castStatusText  )}
    
    ;
}
