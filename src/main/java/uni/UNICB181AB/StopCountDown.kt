package uni.UNICB181AB

import kotlin.jvm.internal.Ref.ObjectRef

// Function-reference wrapper that cancels the countdown and single-image close timers.
class StopCountDown(private val countTimer: ObjectRef<Number>, private val singleImageCloseTimer: ObjectRef<Number>): Function0<Unit> {
    /**
     * Boxes are forwarded as-is, so the callee reads their current timer ids.
     */
    override fun invoke(): Unit = GenComponentsSplashPopupSplashPopup.`setup$lambda$24$gen_stopCountDown_fn`(countTimer, singleImageCloseTimer)
}
