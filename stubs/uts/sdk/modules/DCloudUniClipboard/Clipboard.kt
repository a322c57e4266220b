// Stand-in for the host runtime's clipboard module: it keeps the text.
package uts.sdk.modules.DCloudUniClipboard

class SetClipboardDataSuccess

class SetClipboardDataOptions(
    val data: String,
    val success: ((res: SetClipboardDataSuccess) -> Unit)? = null,
    val fail: ((res: Any?) -> Unit)? = null
)
