/*
 * Captures the popup instance, its visibility flags and two function references once, so the
 * close-or-wait decision can be handed around as a no-argument callback.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import kotlin.reflect.KFunction

// Function-reference wrapper that either closes the splash or waits for content.
class TryCloseOrWait(private val props: GenComponentsSplashPopupSplashPopup, private val closeSplash: KFunction<Unit>, private val waitingForContent: Ref<Boolean>, private val showSkipButton: Ref<Boolean>, private val showCountDown: Ref<Boolean>, private val startHardTimeout: KFunction<Unit>): Function0<Unit> {
    /**
     * No decision is made here; each call delegates with the same captured arguments.
     */
    override fun invoke(): Unit = GenComponentsSplashPopupSplashPopup.`setup$lambda$24$gen_tryCloseOrWait_fn`(props, closeSplash, waitingForContent, showSkipButton, showCountDown, startHardTimeout)
}
