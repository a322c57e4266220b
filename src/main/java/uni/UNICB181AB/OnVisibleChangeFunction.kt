/*
 * Bundles the popup's visibility handler, which forwards ten captured values with the Boolean
 * visibility flag to onVisibleChange. The captured values are four callables (stopCountDown,
 * startHardTimeout, getSplashCount, clearAllTimers), four Boolean Refs, a loading-text String Ref
 * and the component.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.reflect.KFunction

/**
 * The trailing Z in the signature string denotes the primitive boolean taken by the target; invoke
 * receives it as a Boolean and passes it on as the last argument.
 */
internal class OnVisibleChangeFunction(private val stopCountDown: KFunction<Unit>, private val showSkipButton: Ref<Boolean>, private val showIndicator: Ref<Boolean>, private val showCountDown: Ref<Boolean>, private val waitingForContent: Ref<Boolean>, private val displayLoadingText: Ref<String>, private val props: GenComponentsSplashPopupSplashPopup, private val startHardTimeout: KFunction<Unit>, private val getSplashCount: KFunction<Number>, private val clearAllTimers: KFunction<Unit>) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "gen_onVisibleChange_fn", "setup\$lambda\$24\$gen_onVisibleChange_fn(Lkotlin/reflect/KFunction;Lio/dcloud/uniapp/vue/Ref;Lio/dcloud/uniapp/vue/Ref;Lio/dcloud/uniapp/vue/Ref;Lio/dcloud/uniapp/vue/Ref;Lio/dcloud/uniapp/vue/Ref;Luni/UNICB181AB/GenComponentsSplashPopupSplashPopup;Lkotlin/reflect/KFunction;Lkotlin/reflect/KFunction;Lkotlin/reflect/KFunction;Z)V", 0), Function1<Boolean, Unit> {
    /**
     * waitingForContent has the same Ref type that CloseSplashFunction holds, so passing one
     * instance to both lets them read and write the same flag.
     */
    override fun invoke(visible: Boolean) {
        return GenComponentsSplashPopupSplashPopup.`setup$lambda$24$gen_onVisibleChange_fn`(stopCountDown, showSkipButton, showIndicator, showCountDown, waitingForContent, displayLoadingText, props, startHardTimeout, getSplashCount, clearAllTimers, visible)
    }
}
