/*
 * Holds one function reference and passes it unchanged to `gen_onMaskClick_fn` on every
 * invocation.
 */
package uni.UNICB181AB

import kotlin.reflect.KFunction

internal class OnMaskClickCallback (private val onClose: KFunction<Unit>): () -> Unit {
    override fun invoke() {
        GenComponentsDlnaCastPanelDlnaCastPanel.`setup$lambda$18$gen_onMaskClick_fn`(this.onClose  )}
    
    ;
}
