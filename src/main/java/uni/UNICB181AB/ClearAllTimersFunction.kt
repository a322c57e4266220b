/*
 * Wraps a three-argument routine of GenComponentsSplashPopupSplashPopup as a zero-argument
 * callable, so whoever holds this object can clear the timers later without knowing about the
 * three timer boxes.
 */
package uni.UNICB181AB

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref

/**
 * Each Ref.ObjectRef is a mutable box, so a timer the target stores or clears is seen by every
 * other object holding the same box.
 */
internal class ClearAllTimersFunction(private val singleImageCloseTimer: Ref.ObjectRef<Number?>, private val countTimer: Ref.ObjectRef<Number?>, private val hardTimeoutTimer: Ref.ObjectRef<Number?>) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "gen_clearAllTimers_fn", "setup\$lambda\$24\$gen_clearAllTimers_fn(Lkotlin/jvm/internal/Ref\$ObjectRef;Lkotlin/jvm/internal/Ref\$ObjectRef;Lkotlin/jvm/internal/Ref\$ObjectRef;)V", 0), Function0<Unit> {
    override fun invoke() {
        return GenComponentsSplashPopupSplashPopup.`setup$lambda$24$gen_clearAllTimers_fn`(singleImageCloseTimer, countTimer, hardTimeoutTimer)
    }
}
