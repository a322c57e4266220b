// Stand-in for the host runtime's system-info module.
package uts.sdk.modules.DCloudUniGetSystemInfo

class SafeAreaInsets(val top: Number, val bottom: Number, val left: Number, val right: Number)

class GetSystemInfoResult(
    val statusBarHeight: Number,
    val screenHeight: Number,
    val screenWidth: Number,
    val windowHeight: Number,
    val windowWidth: Number,
    val safeAreaInsets: SafeAreaInsets,
    val osName: String,
    val osVersion: String,
    val appName: String,
    val appVersion: String,
    val appVersionCode: String,
    val deviceId: String,
    val deviceModel: String,
    val deviceBrand: String,
    val system: String,
    val platform: String
)
