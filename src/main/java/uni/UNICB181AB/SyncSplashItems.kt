package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

// Function-reference wrapper that copies the given items into the splash items ref.
class SyncSplashItems(private val splashItems: Ref<UTSArray<UTSJSONObject>>): Function1<UTSArray<UTSJSONObject>, Unit> {
    /**
     * Forwards the captured ref first, then the given items, matching the callee's parameter
     * order.
     */
    override fun invoke(items: UTSArray<UTSJSONObject>): Unit = GenComponentsSplashPopupSplashPopup.`setup$lambda$24$gen_syncSplashItems_fn`(splashItems, items)
}
