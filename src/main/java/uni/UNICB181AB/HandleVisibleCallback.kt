package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import kotlin.reflect.KFunction
import uts.sdk.modules.ljrmDlnaCast.DlnaDevice

internal class HandleVisibleCallback (private val ensureInit: KFunction<Unit>, private val currentDevice: Ref<DlnaDevice>, private val mode: Ref<String>, private val castStatusText: Ref<String>, private val startPositionPolling: KFunction<Unit>, private val startSearch: KFunction<Unit>, private val stopPositionPolling: KFunction<Unit>, private val searching: Ref<Boolean>): (Boolean) -> Unit {
    /**
     * Four KFunction<Unit> and two Ref<String> arguments share types, so a swapped order still
     * compiles; show always goes last.
     */
    override fun invoke(show: Boolean) {
        GenComponentsDlnaCastPanelDlnaCastPanel.`setup$lambda$18$gen_handleVisible_fn`(this.ensureInit, this.currentDevice, this.mode, this.castStatusText, this.startPositionPolling, this.startSearch, this.stopPositionPolling, this.searching, show  )}
    
    ;
}
