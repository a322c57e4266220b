package uts.sdk.modules.cmsWeixin

import io.dcloud.uts.UTSObject

open class LoginWxOption: UTSObject {
    /**
     * 原样带回的状态值
     */
    open var state: String? = null
    
    /**
     * 授权作用域，默认 snsapi_userinfo
     */
    open var scope: String? = null
    
    open var success: ((code: String, state: String) -> Unit)? = null
    
    open var fail: ((code: Number, errMsg: String) -> Unit)? = null
    /**
     * Every member is optional: an empty state is sent as "" and an empty scope as snsapi_userinfo.
     */
    constructor(state: String? = null, scope: String? = null, success: ((code: String, state: String) -> Unit)? = null, fail: ((code: Number, errMsg: String) -> Unit)? = null) {
        this.state = state
        this.scope = scope
        this.success = success
        this.fail = fail
    }
}
