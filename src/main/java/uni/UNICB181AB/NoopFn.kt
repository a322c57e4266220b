/*
 * A stateless singleton callable; each call invokes `gen_noop_fn` with no arguments.
 */
package uni.UNICB181AB

internal object NoopFn: () -> Unit {
    override fun invoke() {
        GenComponentsDlnaCastPanelDlnaCastPanel.`setup$lambda$18$gen_noop_fn`()}
    
    ;
}
