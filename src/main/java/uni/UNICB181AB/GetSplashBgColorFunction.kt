/*
 * Turns the getSplashBgColor routine into a one-argument function from an index to a String, with
 * the item-lookup callable fixed at construction.
 */
package uni.UNICB181AB

import io.dcloud.uts.UTSJSONObject
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.reflect.KFunction

/**
 * The arity of 1 given to FunctionReferenceImpl matches Function1. This class does no range check
 * on the index itself and passes it on as a Number.
 */
internal class GetSplashBgColorFunction(private val getSplashItem: KFunction<UTSJSONObject>) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "gen_getSplashBgColor_fn", "setup\$lambda\$24\$gen_getSplashBgColor_fn(Lkotlin/reflect/KFunction;Ljava/lang/Number;)Ljava/lang/String;", 0), Function1<Number, String> {
    override fun invoke(index: Number): String {
        return GenComponentsSplashPopupSplashPopup.`setup$lambda$24$gen_getSplashBgColor_fn`(getSplashItem, index)
    }
}
