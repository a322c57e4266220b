/*
 * Option object for registering with WeChat: appId is required, while universalLink and
 * debounceInterval may be left null.
 */
package uts.sdk.modules.cmsWeixin

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RegisterAppOption: UTSObject {
    /**
     * 注册到微信的Appid
     * 
     * @format JsonNotNull
     */
    @JsonNotNull
    open var appId: String
    
    /**
     * 注册到微信的Universal Links
     */
    open var universalLink: String? = null
    
    /**
     * 防抖间隔时间
     */
    open var debounceInterval: Number? = null
    /**
     * Each argument is stored unchanged, with no check on the values.
     */
    constructor(appId: String, universalLink: String? = null, debounceInterval: Number? = null) {
        this.appId = appId
        this.universalLink = universalLink
        this.debounceInterval = debounceInterval
    }
}
