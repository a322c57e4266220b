/*
 * Wraps gotoLink as a one-argument function that takes a link String, with the closeSplash
 * callable captured so that the target routine can reach it.
 */
package uni.UNICB181AB

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.reflect.KFunction

internal class GotoLinkFunction(private val closeSplash: KFunction<Unit>) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "gen_gotoLink_fn", "setup\$lambda\$24\$gen_gotoLink_fn(Lkotlin/reflect/KFunction;Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(link: String) {
        return GenComponentsSplashPopupSplashPopup.`setup$lambda$24$gen_gotoLink_fn`(closeSplash, link)
    }
}
