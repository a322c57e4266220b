/*
 * Option object for one call: a required query string, an optional extInfo, and two optional
 * callbacks, where success gets a result string and message and fail gets a numeric code and
 * message.
 */
package uts.sdk.modules.cmsWeixin

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OpenBusinessViewOption: UTSObject {
    @JsonNotNull
    open var query: String
    
    open var extInfo: String? = null
    
    open var success: ((res: String, errMsg: String) -> Unit)? = null
    
    open var fail: ((code: Number, errMsg: String) -> Unit)? = null
    /**
     * Only query has no default, so callers must pass it; the other three default to null.
     */
    constructor(query: String, extInfo: String? = null, success: ((res: String, errMsg: String) -> Unit)? = null, fail: ((code: Number, errMsg: String) -> Unit)? = null) {
        this.query = query
        this.extInfo = extInfo
        this.success = success
        this.fail = fail
    }
}
