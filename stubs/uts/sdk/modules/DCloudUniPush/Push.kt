// Stand-in for the host runtime's push module: the host reports a received or tapped push message
// to the app's listeners, and the app's client id is derived from the phone and the package.
package uts.sdk.modules.DCloudUniPush

import android.provider.Settings
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import java.security.MessageDigest

class OnPushMessageCallbackResult(val type: String, val data: UTSJSONObject)

class GetPushClientIdSuccess(val cid: String)

class GetPushClientIdOptions(val success: ((result: GetPushClientIdSuccess) -> Unit)? = null)

object HostPush {
    val listeners = mutableListOf<(OnPushMessageCallbackResult) -> Unit>()

    /** The user taps a push message in the notification shade. */
    fun tap(data: UTSJSONObject) = listeners.toList().forEach { it(OnPushMessageCallbackResult("click", data)) }
}

fun onPushMessage(callback: (result: OnPushMessageCallbackResult) -> Unit) {
    HostPush.listeners.add(callback)
}

/** The id under which the push service reaches this app on this phone: a digest of the phone's ANDROID_ID and the package. */
fun getPushClientId(options: GetPushClientIdOptions) {
    val context = UTSAndroid.getAppContext()!!
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    val digest = MessageDigest.getInstance("SHA-256").digest((androidId + "/" + context.packageName).toByteArray())
    options.success?.invoke(GetPushClientIdSuccess(digest.take(16).joinToString("") { "%02x".format(it) }))
}
