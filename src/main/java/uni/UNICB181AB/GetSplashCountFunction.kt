/*
 * Gives a no-argument function that yields a Number from the reactive splash item list. Because
 * the Ref itself is kept rather than its current array, each call sees the list as it is at that
 * moment.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal class GetSplashCountFunction(private val splashItems: Ref<UTSArray<UTSJSONObject>>) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "gen_getSplashCount_fn", "setup\$lambda\$24\$gen_getSplashCount_fn(Lio/dcloud/uniapp/vue/Ref;)Ljava/lang/Number;", 0), Function0<Number> {
    override fun invoke(): Number {
        return GenComponentsSplashPopupSplashPopup.`setup$lambda$24$gen_getSplashCount_fn`(splashItems)
    }
}
