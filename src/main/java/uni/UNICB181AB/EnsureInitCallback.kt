/*
 * Wraps eleven shared holders into a no-argument callable. Each call passes them, in constructor
 * order, to GenComponentsDlnaCastPanelDlnaCastPanel.`setup$lambda$18$gen_ensureInit_fn`. The
 * BooleanRef boxes and Ref holders are stored by reference, so the target reads and writes the
 * same state as every other holder of these objects.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.reflect.KFunction
import uts.sdk.modules.ljrmDlnaCast.DlnaDevice

internal class EnsureInitCallback (private val initialized: BooleanRef, private val devices: Ref<UTSArray<DlnaDevice>>, private val playPosition: Ref<Number>, private val playDuration: Ref<Number>, private val playState: Ref<String>, private val mode: Ref<String>, private val stopPositionPolling: KFunction<Unit>, private val currentDevice: Ref<DlnaDevice>, private val castStatusText: Ref<String>, private val pendingCast: BooleanRef, private val startPositionPolling: KFunction<Unit>): () -> Unit {
    override fun invoke() {
        // Arguments are matched only by position, and several share a type (three Ref<String>, two
        // Ref<Number>, two BooleanRef, two KFunction<Unit>), so a swap would still compile.
        GenComponentsDlnaCastPanelDlnaCastPanel.`setup$lambda$18$gen_ensureInit_fn`(this.initialized, this.devices, this.playPosition, this.playDuration, this.playState, this.mode, this.stopPositionPolling, this.currentDevice, this.castStatusText, this.pendingCast, this.startPositionPolling  )}
    
    ;
}
