// Stand-in for the host runtime's modal module: it keeps what it was told; the host answers a
// modal with a tap.
package uts.sdk.modules.DCloudUniModal

class ShowModalSuccess(val confirm: Boolean, val cancel: Boolean, val content: String? = null)

class ShowModalOptions(
    val title: String? = null,
    val content: String? = null,
    val showCancel: Boolean = true,
    val cancelText: String? = null,
    val confirmText: String? = null,
    val success: ((res: ShowModalSuccess) -> Unit)? = null,
    val fail: ((res: Any?) -> Unit)? = null,
    val complete: ((res: Any?) -> Unit)? = null
)
