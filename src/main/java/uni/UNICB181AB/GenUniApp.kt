package uni.UNICB181AB

import io.dcloud.uniapp.framework.UniApp
import io.dcloud.uts.UTSJSONObject

/**
 * The running app that the host mounts; GenApp puts the shared players, the web-view bridge and
 * the app's settings on its globalData.
 */
open class GenUniApp : UniApp() {
    open var globalData: UTSJSONObject = UTSJSONObject()
}
