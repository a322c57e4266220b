/*
 * Exposes a routine that yields a UTSArray of UTSJSONObject as a no-argument function object. The
 * component and a converter callable are fixed at construction, and each call passes the same
 * component reference, so the target sees its state as it is at that moment.
 */
package uni.UNICB181AB

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.reflect.KFunction

internal class ConvertImgsToObjectsFunction(private val props: GenComponentsSplashPopupSplashPopup, private val toUTSJSONObject: KFunction<UTSJSONObject>) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "gen_convertImgsToObjects_fn", "setup\$lambda\$24\$gen_convertImgsToObjects_fn(Luni/UNICB181AB/GenComponentsSplashPopupSplashPopup;Lkotlin/reflect/KFunction;)Lio/dcloud/uts/UTSArray;", 0), Function0<UTSArray<UTSJSONObject>> {
    override fun invoke(): UTSArray<UTSJSONObject> {
        return GenComponentsSplashPopupSplashPopup.`setup$lambda$24$gen_convertImgsToObjects_fn`(props, toUTSJSONObject)
    }
}
