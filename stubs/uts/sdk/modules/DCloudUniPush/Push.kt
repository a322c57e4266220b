// Stand-in for the host runtime's push module: the host reports a received or tapped push message
// to the app's listeners.
package uts.sdk.modules.DCloudUniPush

import io.dcloud.uts.UTSJSONObject

class OnPushMessageCallbackResult(val type: String, val data: UTSJSONObject)

object HostPush {
    val listeners = mutableListOf<(OnPushMessageCallbackResult) -> Unit>()

    /** The user taps a push message in the notification shade. */
    fun tap(data: UTSJSONObject) = listeners.toList().forEach { it(OnPushMessageCallbackResult("click", data)) }
}

fun onPushMessage(callback: (result: OnPushMessageCallbackResult) -> Unit) {
    HostPush.listeners.add(callback)
}
