// Stand-in for the host runtime's keep-screen-on module.
package uts.sdk.modules.DCloudUniScreenBrightness

class SetKeepScreenOnFail(val errMsg: String)

class SetKeepScreenOnOptions(
    val keepScreenOn: Boolean,
    val success: ((res: Any?) -> Unit)? = null,
    val fail: ((res: SetKeepScreenOnFail) -> Unit)? = null
)
