/*
 * Packages the four values a search-start routine inside the panel's setup needs as a
 * zero-argument callable. Each call passes them, in constructor order, to the static
 * setup$lambda$18$gen_startSearch_fn on GenComponentsDlnaCastPanelDlnaCastPanel.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.reflect.KFunction
import uts.sdk.modules.ljrmDlnaCast.DlnaDevice

// Callable reference to the startSearch function local to setup.
internal class GenComponentsDlnaCastPanelDlnaCastPanelCompanionSetupStartSearch (
    private val ensureInit: KFunction<Unit>,
    private val mode: Ref<String>,
    private val searching: Ref<Boolean>,
    private val devices: Ref<UTSArray<DlnaDevice>>
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "gen_startSearch_fn",
    "setup\$lambda\$18\$gen_startSearch_fn(Lkotlin/reflect/KFunction;Lio/dcloud/uniapp/vue/Ref;Lio/dcloud/uniapp/vue/Ref;Lio/dcloud/uniapp/vue/Ref;)V",
    0
), Function0<Unit> {
    /**
     * The arity 0 given to FunctionReferenceImpl matches this no-argument invoke. Each call reuses
     * the same Ref objects, so writes through them are visible to setup.
     */
    override fun invoke() {
        return GenComponentsDlnaCastPanelDlnaCastPanel.`setup$lambda$18$gen_startSearch_fn`(ensureInit, mode, searching, devices)
    }
}
