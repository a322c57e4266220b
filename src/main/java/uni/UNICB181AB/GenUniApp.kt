package uni.UNICB181AB

import io.dcloud.uniapp.framework.UniApp
import io.dcloud.uts.UTSJSONObject

/**
 * The running app that the host mounts; its globalData holds the app's settings (set by GenApp),
 * the shared players and the web-view bridge.
 */
open class GenUniApp : UniApp() {
    open var globalData: UTSJSONObject = UTSJSONObject()
}
