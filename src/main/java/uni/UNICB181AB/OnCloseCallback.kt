package uni.UNICB181AB

import io.dcloud.uniapp.vue.ComponentInternalInstance
import kotlin.reflect.KFunction

/**
 * Keeps instance reachable for as long as this callback is referenced.
 */
internal class OnCloseCallback (private val stopPositionPolling: KFunction<Unit>, private val instance: ComponentInternalInstance): () -> Unit {
    override fun invoke() {
        GenComponentsDlnaCastPanelDlnaCastPanel.`setup$lambda$18$gen_onClose_fn`(this.stopPositionPolling, this.instance  )}
    
    ;
}
