/*
 * Carries the swiper change handler: invoke passes the UniSwiperChangeEvent to onImgChange last,
 * after six captured values. These are the current index Ref, the count callable, the start and
 * stop countdown callables, the countdown-visibility flag and the seconds Ref.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.runtime.UniSwiperChangeEvent
import io.dcloud.uniapp.vue.Ref
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.reflect.KFunction

/**
 * The signature string given to FunctionReferenceImpl only describes the target for reflection and
 * equality. The real call is the explicit one in invoke, so both must be kept in step when the
 * target's parameters change.
 */
internal class OnImgChangeFunction(private val currentImgIndex: Ref<Number>, private val getSplashCount: KFunction<Number>, private val startCountDown: KFunction<Unit>, private val stopCountDown: KFunction<Unit>, private val showCountDown: Ref<Boolean>, private val countDownSecs: Ref<Number>) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "gen_onImgChange_fn", "setup\$lambda\$24\$gen_onImgChange_fn(Lio/dcloud/uniapp/vue/Ref;Lkotlin/reflect/KFunction;Lkotlin/reflect/KFunction;Lkotlin/reflect/KFunction;Lio/dcloud/uniapp/vue/Ref;Lio/dcloud/uniapp/vue/Ref;Lio/dcloud/uniapp/runtime/UniSwiperChangeEvent;)V", 0), Function1<UniSwiperChangeEvent, Unit> {
    override fun invoke(event: UniSwiperChangeEvent) {
        return GenComponentsSplashPopupSplashPopup.`setup$lambda$24$gen_onImgChange_fn`(currentImgIndex, getSplashCount, startCountDown, stopCountDown, showCountDown, countDownSecs, event)
    }
}
