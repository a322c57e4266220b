// Stand-in for the WeChat app, which is not on these machines (and whose signature the SDK checks).
// Robolectric puts ShadowWXAPIFactory in place of the SDK's WXAPIFactory (listed in
// src/test/resources/robolectric.properties), so createWXAPI gives a WeChatStandIn: WeChat counts
// as installed, and it answers each request as WeChat does, by starting the app's entry activity
// (<package>.wxapi.WXEntryActivity, or WXPayEntryActivity for pay) with the SDK's Resp in the
// intent; the entry activity's handleIntent turns the intent back into that Resp. Login gets an
// auth code and the request's state; share, mini program and customer service succeed; pay and
// the WeChat Pay business views are answered as cancelled by the user (nothing is paid). Each
// request and what it carries goes into the host's log.
package wechat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.SendReqCallback
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.mm.opensdk.utils.ILog
import io.dcloud.uniapp.runtime.HostLog
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WXAPIFactory::class)
class ShadowWXAPIFactory {
    companion object {
        @JvmStatic
        @Implementation
        fun createWXAPI(context: Context, appId: String, checkSignature: Boolean): IWXAPI = WeChatStandIn(context)
    }
}

private const val RESP_CLASS = "wechat.standin.resp"

open class WeChatStandIn(private val context: Context) : IWXAPI {
    /** Whether WeChat is on the phone. */
    var installed: Boolean = true

    /** The installed WeChat's API level: new enough for every call the app makes. */
    var supportApi: Int = 671100211


    /** The last request that reached WeChat. */
    @Volatile
    var lastReq: BaseReq? = null

    override fun registerApp(appId: String?): Boolean = true
    override fun registerApp(appId: String?, flags: Long): Boolean = true
    override fun unregisterApp() {}
    override fun isWXAppInstalled(): Boolean = installed
    override fun getWXAppSupportAPI(): Int = supportApi
    override fun openWXApp(): Boolean {
        HostLog.add("wechat open")
        return true
    }
    override fun sendResp(resp: BaseResp?): Boolean = false
    override fun detach() {}
    override fun setLogImpl(log: ILog?) {}
    override fun sendReq(req: BaseReq, callback: SendReqCallback?): Boolean = sendReq(req)

    override open fun sendReq(req: BaseReq): Boolean {
        lastReq = req
        HostLog.add("wechat " + describe(req))
        val resp: BaseResp = when (req) {
            is SendAuth.Req -> SendAuth.Resp().apply { code = "auth-code"; state = req.state }
            is SendMessageToWX.Req -> SendMessageToWX.Resp()
            is WXLaunchMiniProgram.Req -> WXLaunchMiniProgram.Resp()
            is WXOpenCustomerServiceChat.Req -> WXOpenCustomerServiceChat.Resp()
            is WXOpenBusinessView.Req -> WXOpenBusinessView.Resp().apply { businessType = req.businessType; errCode = BaseResp.ErrCode.ERR_USER_CANCEL; errStr = "cancelled" }
            is PayReq -> PayResp().apply { prepayId = req.prepayId; errCode = BaseResp.ErrCode.ERR_USER_CANCEL; errStr = "cancelled" }
            else -> return false
        }
        resp.transaction = req.transaction
        reply(resp)
        return true
    }

    /** What a request carries, for the host's log. */
    private fun describe(req: BaseReq): String = when (req) {
        is SendAuth.Req -> "login scope=${req.scope} state=${req.state}"
        is SendMessageToWX.Req -> {
            val content = when (val o = req.message.mediaObject) {
                is WXTextObject -> "text " + o.text
                is WXImageObject -> "image " + (o.imagePath?.takeIf { it.isNotEmpty() } ?: "${o.imageData?.size ?: 0} bytes")
                is WXVideoObject -> "video " + o.videoUrl
                is WXWebpageObject -> "link " + o.webpageUrl
                is WXMiniProgramObject -> "mini program ${o.userName} ${o.path}"
                else -> o?.javaClass?.simpleName
            }
            "share scene=${req.scene} $content title=${req.message.title} description=${req.message.description}"
        }
        is WXLaunchMiniProgram.Req -> "open mini program ${req.userName} ${req.path}"
        is WXOpenCustomerServiceChat.Req -> "customer service ${req.corpId} ${req.url}"
        is WXOpenBusinessView.Req -> "business view ${req.businessType} ${req.query}"
        is PayReq -> "pay partner=${req.partnerId} prepay id=${req.prepayId}"
        else -> req.javaClass.simpleName
    }

    /** WeChat answers later, on the main thread, by starting the entry activity with the Resp. */
    fun reply(resp: BaseResp) {
        val extras = Bundle()
        resp.toBundle(extras)
        val entry = context.packageName + ".wxapi." + (if (resp is PayResp) "WXPayEntryActivity" else "WXEntryActivity")
        val intent = Intent().setClassName(context.packageName, entry).putExtras(extras).putExtra(RESP_CLASS, resp.javaClass.name)
        Handler(Looper.getMainLooper()).post { context.startActivity(intent) }
    }

    override fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean {
        val name = intent.getStringExtra(RESP_CLASS) ?: return false
        handler.onResp(Class.forName(name).getConstructor(Bundle::class.java).newInstance(intent.extras) as BaseResp)
        return true
    }
}
