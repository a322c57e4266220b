package uni.UNICB181AB

import io.dcloud.uniapp.vue.ComponentInternalInstance
import kotlin.reflect.KFunction

/**
 * Keeps ins reachable for as long as this callback is referenced.
 */
internal class OnCloseCallback (private val stopPositionPolling: KFunction<Unit>, private val ins: ComponentInternalInstance): () -> Unit {
    override fun invoke() {
        GenComponentsDlnaCastPanelDlnaCastPanel.`setup$lambda$18$gen_onClose_fn`(this.stopPositionPolling, this.ins  )}
    
    ;
}
