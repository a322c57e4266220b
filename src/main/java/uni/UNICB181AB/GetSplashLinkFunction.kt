/*
 * Resolves an index to a link String by sending it, together with the captured item-lookup
 * callable, to the getSplashLink routine. The result has the same type as the parameter of
 * GotoLinkFunction.invoke.
 */
package uni.UNICB181AB

import io.dcloud.uts.UTSJSONObject
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.reflect.KFunction

internal class GetSplashLinkFunction(private val getSplashItem: KFunction<UTSJSONObject>) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "gen_getSplashLink_fn", "setup\$lambda\$24\$gen_getSplashLink_fn(Lkotlin/reflect/KFunction;Ljava/lang/Number;)Ljava/lang/String;", 0), Function1<Number, String> {
    override fun invoke(index: Number): String {
        return GenComponentsSplashPopupSplashPopup.`setup$lambda$24$gen_getSplashLink_fn`(getSplashItem, index)
    }
}
