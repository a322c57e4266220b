package uts.sdk.modules.cmsWeixin

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class WxPayOption: UTSObject {
    /**
     * 商户号
     * 
     * @format JsonNotNull
     */
    @JsonNotNull
    open var partnerId: String
    
    /**
     * 预支付交易会话 ID
     * 
     * @format JsonNotNull
     */
    @JsonNotNull
    open var prepayId: String
    
    /**
     * 扩展字段，固定为 Sign=WXPay
     * 
     * @format JsonNotNull
     */
    @JsonNotNull
    open var `package`: String
    
    @JsonNotNull
    open var nonceStr: String
    
    @JsonNotNull
    open var timeStamp: String
    
    @JsonNotNull
    open var sign: String
    
    /**
     * 支付成功：returnKey、extData、prepayId
     */
    open var success: ((res: UTSJSONObject) -> Unit)? = null
    
    open var fail: ((code: Number, errMsg: String) -> Unit)? = null
    /**
     * The six pay parameters are required, as the server signed them; both callbacks default to
     * null when the caller leaves them out.
     */
    constructor(partnerId: String, prepayId: String, `package`: String, nonceStr: String, timeStamp: String, sign: String, success: ((res: UTSJSONObject) -> Unit)? = null, fail: ((code: Number, errMsg: String) -> Unit)? = null) {
        this.partnerId = partnerId
        this.prepayId = prepayId
        this.`package` = `package`
        this.nonceStr = nonceStr
        this.timeStamp = timeStamp
        this.sign = sign
        this.success = success
        this.fail = fail
    }
}
