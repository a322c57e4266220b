/*
 * A stateless singleton that forwards a seconds value to `gen_formatTime_fn` and returns the
 * string it gets back.
 */
package uni.UNICB181AB

internal object FormatTimeFn: (Number) -> String {
    override fun invoke(seconds: Number): String {
        return GenComponentsDlnaCastPanelDlnaCastPanel.`setup$lambda$18$gen_formatTime_fn`(seconds  )}
    
    ;
}
