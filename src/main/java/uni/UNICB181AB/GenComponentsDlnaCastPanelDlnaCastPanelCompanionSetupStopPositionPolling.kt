/*
 * Packages the shared positionTimer holder as a zero-argument callable that forwards to the static
 * setup$lambda$18$gen_stopPositionPolling_fn.
 */
package uni.UNICB181AB

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref

// Callable reference to the stopPositionPolling function local to setup.
internal class GenComponentsDlnaCastPanelDlnaCastPanelCompanionSetupStopPositionPolling (
    private val positionTimer: Ref.ObjectRef<Number>
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "gen_stopPositionPolling_fn",
    "setup\$lambda\$18\$gen_stopPositionPolling_fn(Lkotlin/jvm/internal/Ref\$ObjectRef;)V",
    0
), Function0<Unit> {
    /**
     * This passes the ObjectRef itself rather than its current value, so the callee sees the
     * latest timer that setup stored.
     */
    override fun invoke() {
        return GenComponentsDlnaCastPanelDlnaCastPanel.`setup$lambda$18$gen_stopPositionPolling_fn`(positionTimer)
    }
}
