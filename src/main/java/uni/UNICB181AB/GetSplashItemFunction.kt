/*
 * Looks up one splash entry by index: invoke forwards the reactive item list and the index to
 * getSplashItem and returns the resulting UTSJSONObject, or null, as its Function1 type allows.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Holding the Ref rather than its array means that a list replaced after construction is still the
 * one read.
 */
internal class GetSplashItemFunction(private val splashItems: Ref<UTSArray<UTSJSONObject>>) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "gen_getSplashItem_fn", "setup\$lambda\$24\$gen_getSplashItem_fn(Lio/dcloud/uniapp/vue/Ref;Ljava/lang/Number;)Lio/dcloud/uts/UTSJSONObject;", 0), Function1<Number, UTSJSONObject?> {
    override fun invoke(index: Number): UTSJSONObject? {
        return GenComponentsSplashPopupSplashPopup.`setup$lambda$24$gen_getSplashItem_fn`(splashItems, index)
    }
}
