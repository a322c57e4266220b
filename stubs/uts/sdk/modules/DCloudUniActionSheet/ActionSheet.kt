// Stand-in for the host runtime's action-sheet module: the host answers with the tapped index.
package uts.sdk.modules.DCloudUniActionSheet

import io.dcloud.uts.UTSArray

class ShowActionSheetSuccess(val tapIndex: Number)

class ShowActionSheetOptions(
    val itemList: UTSArray<String>,
    val success: ((res: ShowActionSheetSuccess) -> Unit)? = null,
    val fail: ((res: Any?) -> Unit)? = null
)
