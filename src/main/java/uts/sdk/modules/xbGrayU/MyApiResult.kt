/*
 * Success result of myApi: message, number and flag, each marked JsonNotNull.
 */
package uts.sdk.modules.xbGrayU

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MyApiResult(
    @JsonNotNull
    open var errMsg: String,
    @JsonNotNull
    open var data: Number,
    @JsonNotNull
    open var bl: Boolean
) : UTSObject()
