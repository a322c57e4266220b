/*
 * Carries one WeChat send request: the scene, fields for web page, image, video, text, mini
 * program and customer service messages, and success and fail callbacks. It only stores values;
 * the constructor copies each argument into the field of the same name.
 */
package uts.sdk.modules.cmsWeixin

import io.dcloud.uts.UTSObject

open class SendWxMessageOption: UTSObject {
    /**
     * 分享场景：0 会话，1 朋友圈，2 收藏
     */
    open var scene: Number? = null
    
    open var title: String? = null
    
    open var desc: String? = null
    
    /**
     * 缩略图地址，读取后以 byte[] 传给微信
     */
    open var thumbUrl: String? = null
    
    open var webpageUrl: String? = null
    
    /**
     * 本地图片路径或 http(s) 图片地址
     */
    open var imagePath: String? = null
    
    open var videoUrl: String? = null
    
    open var videoLowBandUrl: String? = null
    
    open var text: String? = null
    
    /**
     * 小程序原始 ID
     */
    open var userName: String? = null
    
    open var path: String? = null
    
    /**
     * Typed Any, unlike the other fields, so it accepts a number as well as a string.
     */
    open var miniprogramType: Any? = null
    
    /**
     * 企业 ID（微信客服）
     */
    open var corpId: String? = null
    
    /**
     * 客服链接（微信客服）
     */
    open var url: String? = null
    
    /**
     * success takes no arguments, while fail gets a numeric code and a message.
     */
    open var success: (() -> Unit)? = null
    
    open var fail: ((code: Number, errMsg: String) -> Unit)? = null
    /**
     * Every member is optional; each call checks the ones it needs and fails with its own code.
     */
    constructor(scene: Number? = null, title: String? = null, desc: String? = null, thumbUrl: String? = null, webpageUrl: String? = null, imagePath: String? = null, videoUrl: String? = null, videoLowBandUrl: String? = null, text: String? = null, userName: String? = null, path: String? = null, miniprogramType: Any? = null, corpId: String? = null, url: String? = null, success: (() -> Unit)? = null, fail: ((code: Number, errMsg: String) -> Unit)? = null) {
        this.scene = scene
        this.title = title
        this.desc = desc
        this.thumbUrl = thumbUrl
        this.webpageUrl = webpageUrl
        this.imagePath = imagePath
        this.videoUrl = videoUrl
        this.videoLowBandUrl = videoLowBandUrl
        this.text = text
        this.userName = userName
        this.path = path
        this.miniprogramType = miniprogramType
        this.corpId = corpId
        this.url = url
        this.success = success
        this.fail = fail
    }
}
