package uni.UNICB181AB

import io.dcloud.uts.UTSJSONObject

// Function-reference wrapper for the popup's object-to-UTSJSONObject conversion.
object ToUTSJSONObject: Function1<Any, UTSJSONObject> {
    /**
     * Stateless, so a single object instance is shared by all callers.
     */
    override fun invoke(obj: Any): UTSJSONObject = GenComponentsSplashPopupSplashPopup.`setup$lambda$24$gen_toUTSJSONObject_fn`(obj)
}
