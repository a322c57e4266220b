// Stand-in for the host runtime (io.dcloud.uniapp.runtime): the native app handle, page records
// and element events.
package io.dcloud.uniapp.runtime

import android.app.Activity
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uts.UTSJSONObject

/** What the host hands to main(): the running Activity and the query the app was opened with. */
open class UniNativeApp(val activity: Activity, val launchOptions: UTSJSONObject = UTSJSONObject(), val appConfig: io.dcloud.uniapp.appframe.AppConfig = io.dcloud.uniapp.appframe.AppConfig()) {
    var exited = false

    open fun exit() {
        exited = true
        HostLog.add("exit")
        activity.finish()
    }
}

open class UniPage(val route: String, val options: UTSJSONObject, val instance: ComponentInternalInstance)

class UniSwiperChangeEvent(val detail: UniSwiperChangeEventDetail) {
    class UniSwiperChangeEventDetail(val current: Number)
}
