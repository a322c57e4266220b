/*
 * Binds the fetchSplashData routine to a sync callable, a JSON converter callable and the
 * component instance, and exposes it as Function0<Unit>. Calling invoke forwards these three
 * values unchanged; because the return type is Unit, any outcome reaches the popup only through
 * side effects.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uts.UTSJSONObject
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.reflect.KFunction

internal class FetchSplashDataFunction(private val syncSplashItems: KFunction<Unit>, private val toUTSJSONObject: KFunction<UTSJSONObject>, private val instance: ComponentInternalInstance) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "gen_fetchSplashData_fn", "setup\$lambda\$24\$gen_fetchSplashData_fn(Lkotlin/reflect/KFunction;Lkotlin/reflect/KFunction;Lio/dcloud/uniapp/vue/ComponentInternalInstance;)V", 0), Function0<Unit> {
    override fun invoke() {
        return GenComponentsSplashPopupSplashPopup.`setup$lambda$24$gen_fetchSplashData_fn`(syncSplashItems, toUTSJSONObject, instance)
    }
}
