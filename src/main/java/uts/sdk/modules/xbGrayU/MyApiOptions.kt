package uts.sdk.modules.xbGrayU

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MyApiOptions: UTSObject {
    /**
     * true takes the success path, false the fail path
     *
     * @format JsonNotNull
     */
    @JsonNotNull
    open var paramA: Boolean
    open var success: ((res: MyApiResult) -> Unit)? = null
    open var fail: ((res: MyApiFailImpl) -> Unit)? = null
    /**
     * Gets the same object as success or fail.
     */
    open var complete: ((res: Any) -> Unit)? = null
    constructor(paramA: Boolean, success: ((res: MyApiResult) -> Unit)? = null, fail: ((res: MyApiFailImpl) -> Unit)? = null, complete: ((res: Any) -> Unit)? = null) {
        this.paramA = paramA
        this.success = success
        this.fail = fail
        this.complete = complete
    }
}
