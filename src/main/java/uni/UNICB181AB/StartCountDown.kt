/*
 * Turns the countdown's captured state into a no-argument function that forwards everything to the
 * popup's static countdown routine.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import kotlin.jvm.internal.Ref.ObjectRef
import kotlin.reflect.KFunction

// Function-reference wrapper that starts the skip countdown with the captured state.
class StartCountDown(private val stopCountDown: KFunction<Unit>, private val showCountDown: Ref<Boolean>, private val countDownSecs: Ref<Number>, private val countTimer: ObjectRef<Number>, private val tryCloseOrWait: KFunction<Unit>): Function0<Unit> {
    /**
     * Passes the holders themselves, not their contents, so the routine works on the popup's
     * shared boxes.
     */
    override fun invoke(): Unit = GenComponentsSplashPopupSplashPopup.`setup$lambda$24$gen_startCountDown_fn`(stopCountDown, showCountDown, countDownSecs, countTimer, tryCloseOrWait)
}
