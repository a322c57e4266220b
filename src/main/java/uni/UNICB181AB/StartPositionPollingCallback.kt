/*
 * Passes stopPositionPolling, the positionTimer box and currentDevice to
 * `gen_startPositionPolling_fn`. positionTimer is an ObjectRef<Number>, so any timer value the
 * target stores in it is seen by every holder of that box.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import kotlin.jvm.internal.Ref.ObjectRef
import kotlin.reflect.KFunction
import uts.sdk.modules.ljrmDlnaCast.DlnaDevice

internal class StartPositionPollingCallback (private val stopPositionPolling: KFunction<Unit>, private val positionTimer: ObjectRef<Number>, private val currentDevice: Ref<DlnaDevice>): () -> Unit {
    override fun invoke() {
        GenComponentsDlnaCastPanelDlnaCastPanel.`setup$lambda$18$gen_startPositionPolling_fn`(this.stopPositionPolling, this.positionTimer, this.currentDevice  )}
    
    ;
}
