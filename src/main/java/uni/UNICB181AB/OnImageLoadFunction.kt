/*
 * Forms the image-load handler as a zero-argument function that forwards five captured values to
 * onImageLoad. These are the component, a count callable, the single-image close timer box, the
 * reactive countdown-visibility flag and a close-or-wait callable. The timer box has the same
 * Ref.ObjectRef type that ClearAllTimersFunction takes, so when both are given the same box, a
 * timer stored through one is seen by the other.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref as UniRef
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction

/**
 * UniRef is the reactive Ref renamed on import, because kotlin.jvm.internal.Ref is also needed
 * here for the timer box.
 */
internal class OnImageLoadFunction(private val props: GenComponentsSplashPopupSplashPopup, private val getSplashCount: KFunction<Number>, private val singleImageCloseTimer: Ref.ObjectRef<Number?>, private val showCountDown: UniRef<Boolean>, private val tryCloseOrWait: KFunction<Unit>) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "gen_onImageLoad_fn", "setup\$lambda\$24\$gen_onImageLoad_fn(Luni/UNICB181AB/GenComponentsSplashPopupSplashPopup;Lkotlin/reflect/KFunction;Lkotlin/jvm/internal/Ref\$ObjectRef;Lio/dcloud/uniapp/vue/Ref;Lkotlin/reflect/KFunction;)V", 0), Function0<Unit> {
    override fun invoke() {
        return GenComponentsSplashPopupSplashPopup.`setup$lambda$24$gen_onImageLoad_fn`(props, getSplashCount, singleImageCloseTimer, showCountDown, tryCloseOrWait)
    }
}
