/*
 * Maps an index to an image source String by forwarding it, together with an item-lookup callable
 * and a parsing callable, to the getSplashImgSrc routine.
 */
package uni.UNICB181AB

import io.dcloud.uts.UTSJSONObject
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.reflect.KFunction

/**
 * Both callables are stored as KFunction and handed on as they are; this class never calls them
 * itself.
 */
internal class GetSplashImgSrcFunction(private val getSplashItem: KFunction<UTSJSONObject>, private val parseSplashImage: KFunction<String?>) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "gen_getSplashImgSrc_fn", "setup\$lambda\$24\$gen_getSplashImgSrc_fn(Lkotlin/reflect/KFunction;Lkotlin/reflect/KFunction;Ljava/lang/Number;)Ljava/lang/String;", 0), Function1<Number, String> {
    override fun invoke(index: Number): String {
        return GenComponentsSplashPopupSplashPopup.`setup$lambda$24$gen_getSplashImgSrc_fn`(getSplashItem, parseSplashImage, index)
    }
}
