package uni.UNICB181AB

import kotlin.jvm.internal.Ref.ObjectRef
import kotlin.reflect.KFunction

// Function-reference wrapper that arms the hard timeout which closes the splash.
class StartHardTimeout(private val hardTimeoutTimer: ObjectRef<Number>, private val closeSplash: KFunction<Unit>): Function0<Unit> {
    /**
     * Forwards the timer box itself, so writes to it outlive this call.
     */
    override fun invoke(): Unit = GenComponentsSplashPopupSplashPopup.`setup$lambda$24$gen_startHardTimeout_fn`(hardTimeoutTimer, closeSplash)
}
