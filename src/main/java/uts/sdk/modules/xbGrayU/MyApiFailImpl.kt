package uts.sdk.modules.xbGrayU

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * The failure that myApi reports; errMsg comes from MyAPIErrors.
 */
open class MyApiFailImpl(
    @JsonNotNull
    open var errCode: Number
) : UTSObject() {
    open var errMsg: String = MyAPIErrors.get(errCode) ?: ""
}
