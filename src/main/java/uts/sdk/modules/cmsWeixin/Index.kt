/*
 * Connects a script layer to the WeChat Android OpenSDK. registerApp creates the shared IWXAPI
 * handle that every other entry point needs. Each exported function first checks its option in a
 * fixed order (debounce, registration, WeChat installed, required fields), then builds an SDK
 * request and sends it. WeChat answers asynchronously through separate entry activities, so each
 * sender stores its option in one of the last* globals, and onWXEntryActivityResp or
 * WXPayEntryActivityResp later reads that slot, calls success or fail and clears it. Image
 * downloads and message assembly run on the "io" dispatcher, so those requests are sent after the
 * caller has returned.
 */
package uts.sdk.modules.cmsWeixin

import android.content.Intent
import androidx.core.content.FileProvider
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.minus
import java.net.URL

// ==================== 全局状态 ====================

var api: IWXAPI? = null

/**
 * Set by the last successful registerApp; it supplies the appId used by wxpay and the configured
 * debounce interval.
 */
var appOption: RegisterAppOption? = null

/**
 * Only one pending login is held, so a second login before WeChat answers overwrites this slot and
 * only the latest option receives the response.
 */
var lastLoginWxOption: LoginWxOption? = null

var lastOpenBusinessViewOption: OpenBusinessViewOption? = null

var lastSendWxMessageOption: SendWxMessageOption? = null

var lastWxPayOption: WxPayOption? = null

/**
 * Keyed by method name, and by method plus business type for openBusinessView; each value is the
 * time in ms of the last accepted call.
 */
var lastCallTimestamps: Map<String, Number> = Map<String, Number>()

// ==================== 错误码映射 ====================

val MyAPIErrors: Map<Number, String> = Map(_uA(
    _uA(9010001, "未安装微信"),
    _uA(9010002, "未调用registerApp"),
    _uA(9010003, "ios send fail"),
    _uA(9010004, "操作过于频繁，请稍后再试"),
    _uA(9010005, "鸿蒙分享仅支持分享到对话"),

    _uA(9020001, "sendImage: imagePath未填写"),

    _uA(9030001, "sendVideo: videoUrl未填写"),
    _uA(9030002, "sendVideo: 鸿蒙sdk暂不支持分享视频"),

    _uA(9040001, "sendLink: webpageUrl未填写"),

    _uA(9050001, "sendMiniProgram: userName未填写"),

    _uA(9060001, "openWWService: corpId未填写"),
    _uA(9060002, "openWWService: url未填写"),
    _uA(9060003, "openWWService: 当前微信版本不支持"),

    _uA(9070001, "sendText: text未填写"),

    _uA(9080001, "openMiniProgram:鸿蒙sdk暂不支持打开微信小程序"),

    _uA(9090001, "openBusinessView: query未填写"),
    _uA(9090002, "requestMerchantTransfer: 当前平台暂不支持"),
    _uA(9090003, "requestMerchantTransfer: 当前微信版本不支持"),
    _uA(9090004, "openWxPayScore: 当前微信版本不支持")
))

// ==================== 工具函数 ====================

fun IsNullOrEmptyString(str: String?): Boolean {
    // A null string counts as empty, so optional fields that are absent fail the required-field
    // checks.
    if (str === null) {
        return true
    }
    return (UTSAndroid.`typeof`(str) == "string" && str == "")
}

/**
 * A call is rejected when the same key was accepted less than interval ms ago, and only accepted
 * calls move the timestamp, so rejected calls do not extend the window. For example, with interval
 * 100 and a call accepted at 1000, a call at 1050 is rejected and a call at 1100 is accepted,
 * because 100 is not less than 100.
 */
fun checkDebounce(methodName: String, interval: Number): Boolean {
    val now = Date.now()
    val lastTime = lastCallTimestamps.get(methodName)
    if (lastTime != null && ((now - lastTime) < interval)) {
        return false
    }
    lastCallTimestamps.set(methodName, now)
    return true
}

/**
 * Sends the message mapped to code, or an empty message for a code that MyAPIErrors lacks; a null
 * callback makes the error silent.
 */
fun errorCall(code: Number, callback: ((code: Number, message: String) -> Unit)?) {
    if (callback === null) {
        return;
    }
    callback?.invoke(code, MyAPIErrors.get(code) ?: "")
}



// 防抖间隔：优先使用注册时配置的正数值，否则默认 100
val debounceInterval: Number
    get() {
        val opt = appOption
        if (opt !== null && opt.debounceInterval !== null && opt.debounceInterval!! > 0) {
            return opt.debounceInterval!!
        }
        return 100
    }

// ==================== 注册 ====================

val registerApp: (option: RegisterAppOption) -> Boolean = fun(option): Boolean {
    // An empty appId is rejected before any SDK object is created, so api and appOption from an
    // earlier registration stay in place.
    if (option.appId == "") {
        console.log("registerApp error appId is \"\"!")
        return false
    }
    // Created for the current uni activity; the third argument asks the SDK to check the app
    // signature.
    val iwxapi = WXAPIFactory.createWXAPI(UTSAndroid.getUniActivity(), option.appId, true)
    api = iwxapi
    iwxapi!!.registerApp(option.appId)
    // Stored after registerApp succeeds, so debounceInterval and wxpay read the new settings from
    // the next call onward.
    appOption = option
	
	return true
}

// ==================== 登录/状态 ====================

// 对外导出方法
val login: (option: LoginWxOption) -> Unit = fun(option) {
    // Because the checks run in this order, a too-frequent call reports 9010004 even before
    // registration, and every failure returns without sending anything.
    if (!checkDebounce("login", debounceInterval)) {
        errorCall(9010004, option.fail)
        return
    }
    if (api === null) {
        errorCall(9010002, option.fail)
        return
    }

    if (!isInstalled()) {
        errorCall(9010001, option.fail)
        return
    }

    val req = SendAuth.Req()
    // Scope defaults to snsapi_userinfo and state defaults to an empty string when the option
    // leaves them null or empty.
    req.scope = if (IsNullOrEmptyString(option.scope)) { "snsapi_userinfo" }  else { option.scope }
    req.state = if (IsNullOrEmptyString(option.state)) { ""                } else { option.state }

    api!!.sendReq(req)
    // Kept so that onWXEntryActivityResp can route the SendAuth response to this option's
    // callbacks.
    lastLoginWxOption = option
}
	
val isInstalled: () -> Boolean = fun(): Boolean {
	
	// Returns false when registerApp has not yet produced an api handle.
	return api?.isWXAppInstalled() ?: false;
	
}

/**
 * Returns false without registration or when WeChat is missing; otherwise it returns the SDK's
 * result for launching WeChat.
 */
val openApp: () -> Boolean = fun(): Boolean {
 if (api !== null) {
        return if (isInstalled()) {
            api?.openWXApp()  ?: false  
        } else {
            false
        }
    }
    return false
}

// ==================== 发消息 ====================

val sendText: (SendWxMessageOption) -> Unit = fun(option) {
    if (!checkDebounce("sendText", debounceInterval)) {
        errorCall(9010004, option.fail)
        return
    }
    if (api === null) {
        errorCall(9010002, option.fail)
        return
    }
    if (!isInstalled()) {
        errorCall(9010001, option.fail)
        return
    }
    // Text is the only required field here; a missing text reports 9070001.
    if (IsNullOrEmptyString(option.text)) {
        errorCall(9070001, option.fail)
        return
    }

    val textObject = WXTextObject()
    textObject.text = option.text
    // The actual send happens later on the io dispatcher, and the transaction id is "text"
    // followed by the current ms.
    WXSendMediaReq(option, textObject, buildTransaction("text"))
}

val sendImage: (SendWxMessageOption) -> Unit = fun(option) {
    if (!checkDebounce("sendImage", debounceInterval)) {
        errorCall(9010004, option.fail)
        return
    }

    if (api === null) {
        errorCall(9010002, option.fail)
        return
    }

    if (!isInstalled()) {
        errorCall(9010001, option.fail)
        return
    }

    if (IsNullOrEmptyString(option.imagePath)) {
        errorCall(9020001, option.fail)
        return
    }

    // Runs on the io dispatcher because a remote image is downloaded with a blocking read.
    UTSAndroid.getDispatcher("io").async(fun(param) {

        val opPath = option.imagePath ?: ""

        val imageObject = WXImageObject()

        // The prefix decides whether the image is embedded as downloaded bytes or passed to WeChat
        // as a path.
        if (_uA("http:", "https:", "//:").some({ v -> opPath.startsWith(v)})) {
            // An image that cannot be fetched fails the call with WeChat's send-failed code.
            try {
                imageObject.imageData = URL(opPath).readBytes()
            } catch (e: Exception) {
                option.fail?.invoke(BaseResp.ErrCode.ERR_SENT_FAILED, e.message ?: "")
                return
            }
        } else {
            imageObject.imagePath = opPath

            if (isAndroidMax()) {
                // Replaces the plain path with a FileProvider content Uri string so WeChat can
                // read the file; getFileUri returns an empty string when the file does not exist.
                imageObject.imagePath = getFileUri(opPath)
            }
        }

        // WXSendMediaReq dispatches to io again; the image object is already complete at this
        // point.
        WXSendMediaReq(option, imageObject, buildTransaction("image"))
    }, null)
}

val sendVideo: (SendWxMessageOption) -> Unit = fun(option) {
    if (!checkDebounce("sendVideo", debounceInterval)) {
        errorCall(9010004, option.fail)
        return
    }
    if (api === null) {
        errorCall(9010002, option.fail)
        return
    }

    if (!isInstalled()) {
        errorCall(9010001, option.fail)
        return
    }

    if (IsNullOrEmptyString(option.videoUrl)) {
        errorCall(9030001, option.fail)
        return
    }

    // Only the two URLs are passed on, and the video itself is never downloaded.
    val videoObject = WXVideoObject()
    videoObject.videoUrl = option.videoUrl
    videoObject.videoLowBandUrl = option.videoLowBandUrl
    WXSendMediaReq(option, videoObject, buildTransaction("video"))
}

val sendLink: (SendWxMessageOption) -> Unit = fun(option) {
    if (!checkDebounce("sendLink", debounceInterval)) {
        errorCall(9010004, option.fail)
        return
    }
    if (api === null) {
        errorCall(9010002, option.fail)
        return
    }

    if (!isInstalled()) {
        errorCall(9010001, option.fail)
        return
    }

    if (IsNullOrEmptyString(option.webpageUrl)) {
        errorCall(9040001, option.fail)
        return
    }

    val webpageObject = WXWebpageObject()
    webpageObject.webpageUrl = option.webpageUrl
    WXSendMediaReq(option, webpageObject, buildTransaction("webpage"))
}

val sendMiniProgram: (SendWxMessageOption) -> Unit = fun(option) {

    if (!checkDebounce("sendMiniProgram", debounceInterval)) {
        errorCall(9010004, option.fail)
        return
    }

    if (api === null) {
        errorCall(9010002, option.fail)
        return
    }

    if (!isInstalled()) {
        errorCall(9010001, option.fail)
        return
    }

    if (IsNullOrEmptyString(option.userName)) {
        errorCall(9050001, option.fail)
        return
    }

    val miniObject = WXMiniProgramObject()
    miniObject.webpageUrl = option.webpageUrl
    // miniprogramType defaults to 0, and the value must already be an Int at runtime because `as
    // Int` is a cast, not a conversion.
    miniObject.miniprogramType = (option.miniprogramType ?: 0) as Int
    miniObject.userName = option.userName
    miniObject.path = option.path

    WXSendMediaReq(option, miniObject, buildTransaction("miniProgram"))
}

// ==================== 打开第三方 ====================

val openMiniProgram: (SendWxMessageOption) -> Unit = fun(option) {
    if (!checkDebounce("openMiniProgram", debounceInterval)) {
        errorCall(9010004, option.fail)
        return
    }
    if (api === null) {
        errorCall(9010002, option.fail)
        return
    }

    if (!isInstalled()) {
        errorCall(9010001, option.fail)
        return
    }

    if (IsNullOrEmptyString(option.userName)) {
        errorCall(9050001, option.fail)
        return
    }

    // This launches the mini program instead of sharing it, so the request goes straight to
    // sendReq; the reply reaches the final else branch of onWXEntryActivityResp through
    // lastSendWxMessageOption.
    val req = WXLaunchMiniProgram.Req()
    req.miniprogramType = (option.miniprogramType ?: 0) as Int
    req.userName = option.userName
    req.path = option.path

    api?.sendReq(req)
    lastSendWxMessageOption = option
}

val openWWService: (SendWxMessageOption) -> Unit = fun(option) {
    if (!checkDebounce("openWWService", debounceInterval)) {
        errorCall(9010004, option.fail)
        return
    }

    if (api === null) {
        errorCall(9010002, option.fail)
        return
    }

    if (!isInstalled()) {
        errorCall(9010001, option.fail)
        return
    }

    if (IsNullOrEmptyString(option.corpId)) {
        errorCall(9060001, option.fail)
        return
    }

    if (IsNullOrEmptyString(option.url)) {
        errorCall(9060002, option.fail)
        return
    }

    // 最低支持的微信 API 版本：671090490
    if (api!!.getWXAppSupportAPI() >= 671090490) {
        // Reached only when the installed WeChat reports a supported API level at or above the
        // minimum shown above.
        val req = WXOpenCustomerServiceChat.Req()
        req.corpId = option.corpId
        req.url = option.url

        api?.sendReq(req)
        lastSendWxMessageOption = option
    } else {
        // An older WeChat gets 9060003 and no request is sent.
        errorCall(9060003, option.fail)
    }
}

// 商家转账
val requestMerchantTransfer: (OpenBusinessViewOption) -> Unit = fun(option) {
    // Delegates to openBusinessView with its own business type, minimum WeChat API level and
    // not-supported code 9090003.
    openBusinessView(option, "requestMerchantTransfer", 671100211, 9090003)
}

// 微信支付分
val openWxPayScoreUse: (OpenBusinessViewOption) -> Unit = fun(option) {
    // Both pay-score entries share one minimum level and code 9090004, and openBusinessView gives
    // these two types a default extInfo.
    openBusinessView(option, "wxpayScoreUse", 620889344, 9090004)
}

val openWxPayScoreDetail: (OpenBusinessViewOption) -> Unit = fun(option) {
    openBusinessView(option, "wxpayScoreDetail", 620889344, 9090004)
}

// 微信支付
val wxpay: (WxPayOption) -> Unit = fun(option) {
    // Pay fields are not checked for presence; they are copied into PayReq exactly as given.
    if (!checkDebounce("wxpay", debounceInterval)) {
        errorCall(9010004, option.fail)
        return
    }
    if (api === null) {
        errorCall(9010002, option.fail)
        return
    }
    if (!isInstalled()) {
        errorCall(9010001, option.fail)
        return
    }
    val req = PayReq()
    // The appId comes from the registration, not from the pay option, and stays unset only when
    // appOption is null.
    val registeredOption = appOption
    if (registeredOption != null) {
        req.appId = registeredOption.appId
    }
    req.partnerId = option.partnerId
    req.prepayId = option.prepayId
    req.packageValue = option.`package`
    req.nonceStr = option.nonceStr
    req.timeStamp = option.timeStamp
    req.sign = option.sign

    // Kept for WXPayEntryActivityResp, which reports the result and then clears it.
    lastWxPayOption = option
    api?.sendReq(req);
}

// ==================== 微信回调处理 ====================

// 微信侧返回调用
fun onWXEntryActivityResp(resp: BaseResp) {
    // Routes by response type. SendAuth goes to the login slot, and WXOpenBusinessView goes to the
    // business-view slot when one is pending. Every other response, including a business-view
    // response with nothing pending, goes to the message slot; a slot that is empty ends handling
    // with no callback.
    if (resp is SendAuth.Resp)  {
		
		val option: LoginWxOption? = lastLoginWxOption;
		
		if (option != null) {
			
		}else {
			return;
		}
		
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // On success, login receives the auth code and state carried by the response.
            option?.success?.invoke(resp.code!!, resp.state!!)
        } else {
            if (option?.fail !== null) {
                option?.fail?.invoke(resp.errCode, "")
            }
        }
    	// Cleared after reporting so a later response cannot reach these callbacks again.
    	lastLoginWxOption = null
    } else if (resp is WXOpenBusinessView.Resp && lastOpenBusinessViewOption != null) {
		
		val option: OpenBusinessViewOption? = lastOpenBusinessViewOption;
		
		if (option != null) {
			
		}else {
			return;
		}
			
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // Success passes extMsg and businessType, while failure passes WeChat's errStr, unlike
            // the other handlers, which send an empty message.
            option?.success?.invoke(resp.extMsg, resp.businessType)
        } else {
            option?.fail?.invoke(resp.errCode, resp.errStr)
        }
        lastOpenBusinessViewOption = null
	} else {
		
		val option: SendWxMessageOption? = lastSendWxMessageOption;
		
		if (option != null) {
			
		}else {
			return;
		}

        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            option?.success?.invoke()
        } else {
            option?.fail?.invoke(resp.errCode, "")
        }
    	// Text, image, video, link, mini-program shares, mini-program launches and
    	// customer-service requests all share this one slot.
    	lastSendWxMessageOption = null
    }
}

fun WXPayEntryActivityResp(resp: BaseResp) {
    // Only PayResp is handled; any other response type is ignored and the pay slot is left as it
    // is.
    if (resp is PayResp) {
	
		val option: WxPayOption? = lastWxPayOption;
	
		if (option != null) {
			
		}else {
			return;
		}
		
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // Success receives returnKey, extData and prepayId as one object.
            option?.success?.invoke(_uO(
                "returnKey" to resp.returnKey,
                "extData" to resp.extData,
                "prepayId" to resp.prepayId
            ))
        } else {
            option?.fail?.invoke(resp.errCode, "")
        }
    	lastWxPayOption = null
    }
}

// ==================== 内部方法 ====================

// 在 io 线程中组装消息（含缩略图下载）并发送
fun WXSendMediaReq(opt: SendWxMessageOption, obj: WXMediaMessage.IMediaObject, transaction: String) {

    UTSAndroid.getDispatcher("io").async(fun(param) {
        val msg = WXMediaMessage()
        msg.mediaObject = obj

        // Title and description are copied for every media object type, even when the option
        // leaves them null.
        msg.title = opt.title
        msg.description = opt.desc

        // 以文件内容方式传入
        if (opt.thumbUrl !== null) {
			// 缩略图以 byte[] 传递
            // A thumbnail that cannot be read fails the call, and nothing is sent.
            try {
                msg.thumbData = URL(opt.thumbUrl).readBytes()
            } catch (e: Exception) {
                opt.fail?.invoke(BaseResp.ErrCode.ERR_SENT_FAILED, e.message ?: "")
                return
            }
        }

        val req = SendMessageToWX.Req()
        req.transaction = transaction
        req.message = msg
        // Scene defaults to 0, and as with miniprogramType the value must already be an Int at
        // runtime.
        req.scene = (opt.scene ?: 0) as Int

        api?.sendReq(req)
        // Set only after the request is sent on the io thread, so this is when the message slot
        // gets its option.
        lastSendWxMessageOption = opt
		
		console.log("WXSendMediaReq send");
    }, null);
}

fun isAndroidMax(): Boolean {
    if (api == null) {
        return true
    } else {
        val apiSupport = api?.getWXAppSupportAPI();
        return true
    }
}

// 通过 FileProvider 生成文件 Uri 并授予微信读取权限，文件不存在时返回空串
fun getFileUri( filePath:String ):String {
	var activity = UTSAndroid.getUniActivity();
	
	val file = java.io.File(filePath);
	
	if(activity != null && file.exists()) {
		
		val uri = FileProvider.getUriForFile(
			activity,
			activity.getPackageName()  + ".dc.fileprovider",
			file
		);
	
		// Read permission is granted to the WeChat package for this single Uri only.
		activity.grantUriPermission("com.tencent.mm",uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		return uri.toString();
		
	}else {
		
		return "";
		
	}
}

/**
 * The id is the type followed by the current ms; for example, "text" at 1234 ms gives "text1234".
 */
fun buildTransaction(type: String): String {
    return "${type}${System.currentTimeMillis()}"
}


/**
 * Shared by the merchant-transfer and pay-score entry points. The debounce key includes the
 * business type, for example openBusinessView_wxpayScoreUse, so each business type is throttled
 * separately.
 */
fun openBusinessView(opt: OpenBusinessViewOption, businessType: String, minSupportVersion: Number, notSupportCode: Number) {

	if (!checkDebounce("openBusinessView" + '_'+businessType, debounceInterval)) {
        errorCall(9010004, opt.fail)
        return
    }
    if (api === null) {
        errorCall(9010002, opt.fail)
        return
    }
    if (!isInstalled()) {
        errorCall(9010001, opt.fail)
        return
    }
    if (IsNullOrEmptyString(opt.query)) {
        errorCall(9090001, opt.fail)
        return
    }

    // minSupportVersion is compared with the API level the installed WeChat reports; below it,
    // notSupportCode is reported and nothing is sent.
    if (api!!.getWXAppSupportAPI() >= minSupportVersion) {
        val req = WXOpenBusinessView.Req()
        req.businessType = businessType
        req.query = opt.query

        // A non-empty extInfo from the caller always wins; only the two pay-score types get a
        // default when it is null or empty.
        if (opt.extInfo?.isNotEmpty() == true) {
            req.extInfo = opt.extInfo
        }
        // 微信支付分需要额外参数
        else if (businessType == "wxpayScoreUse" || businessType == "wxpayScoreDetail") {
            req.extInfo = "{miniProgramType:0}"
        }

        api?.sendReq(req)
        // Stored so that the business-view branch of onWXEntryActivityResp can find this option;
        // without it, the response falls through to the message slot.
        lastOpenBusinessViewOption = opt
    } else {
        errorCall(notSupportCode, opt.fail)
    }
}
