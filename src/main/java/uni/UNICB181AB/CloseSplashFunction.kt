/*
 * Binds the closeSplash routine to three values: a timer-clearing callable, a reactive waiting
 * flag and the component instance. It exposes the routine as Function0<Unit>, the same
 * KFunction<Unit> shape that GotoLinkFunction stores as its closeSplash argument.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.Ref
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.reflect.KFunction

internal class CloseSplashFunction(private val clearAllTimers: KFunction<Unit>, private val waitingForContent: Ref<Boolean>, private val instance: ComponentInternalInstance) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "gen_closeSplash_fn", "setup\$lambda\$24\$gen_closeSplash_fn(Lkotlin/reflect/KFunction;Lio/dcloud/uniapp/vue/Ref;Lio/dcloud/uniapp/vue/ComponentInternalInstance;)V", 0), Function0<Unit> {
    override fun invoke() {
        // The three captured values are forwarded unchanged and in constructor order, so the call
        // here must be kept in step with the target's parameter list.
        return GenComponentsSplashPopupSplashPopup.`setup$lambda$24$gen_closeSplash_fn`(clearAllTimers, waitingForContent, instance)
    }
}
