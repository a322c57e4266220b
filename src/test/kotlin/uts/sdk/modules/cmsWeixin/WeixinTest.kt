/*
 * Calls the WeChat module's functions against a WeChatStandIn api and follows WeChat's answer to
 * the entry activity it starts. setUp first clears the module's stored api, options and call
 * timestamps, because these outlive a test. A test then registers, calls a function and checks the
 * request the api received. Next it builds the started entry activity, whose handling runs the
 * success or fail callback. Sending is stored on an io thread, so those tests wait for the stored
 * option before taking the answer. Resetting lastCallTimestamps between repeated calls keeps the
 * debounce from refusing them.
 */
package uts.sdk.modules.cmsWeixin

import android.app.Activity
import com.sun.net.httpserver.HttpServer
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelpay.PayReq
import io.dcloud.uts.Map
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.hostActivity
import testsupport.idleMain
import wechat.WeChatStandIn
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class WeixinTest {
    /**
     * Every callback appends here, so the tests compare the whole sequence of outcomes.
     */
    private val calls = mutableListOf<String>()
    private lateinit var host: Activity
    /**
     * The module keeps its api object in api; the tests read lastReq from it and set installed and
     * supportApi on it, or make it reply.
     */
    private val wechat get() = api as WeChatStandIn

    /**
     * Records each fail callback as fail:code:msg; the tests split on colons to take the code.
     */
    private val fail = { code: Number, msg: String -> calls.add("fail:$code:$msg"); Unit }

    @Before
    fun setUp() {
        host = hostActivity()
        // The module's state outlives a test: start each one as after a launch.
        api = null
        appOption = null
        lastLoginWxOption = null
        lastSendWxMessageOption = null
        lastOpenBusinessViewOption = null
        lastWxPayOption = null
        lastCallTimestamps = Map()
    }

    @After
    fun tearDown() = idleMain()

    /**
     * Registers under appId wx0123; pay requests later carry this appId, and a debounce given here
     * spaces repeated calls.
     */
    private fun register(debounce: Number? = null) = assertTrue(registerApp(RegisterAppOption("wx0123", null, debounce)))

    /**
     * The default success records ok; passing null records nothing on success.
     */
    private fun message(done: (() -> Unit)? = { calls.add("ok") }) = SendWxMessageOption(success = done, fail = fail)

    /** WeChat's answer reaches the entry activity that it starts; returns that activity's name. */
    private fun answer(): String {
        idleMain()
        // WeChat's reply arrives as an activity start from the host; the intent names the entry
        // class.
        val intent = shadowOf(host).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val entry = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        // The entry activity finishes once it has passed the reply on.
        assertTrue(entry.isFinishing)
        return entry.javaClass.simpleName
    }

    /** A message is stored on the io thread after it is sent; WeChat's answer is taken after that. */
    private fun answerSent(option: SendWxMessageOption): String {
        // Identity comparison: this waits until the module has stored this exact option, for up to
        // 10 s.
        val end = System.currentTimeMillis() + 10_000
        while (lastSendWxMessageOption !== option) {
            assertTrue("the message was not sent", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
        return answer()
    }

    @Test
    fun registersOpensAndLogsInThroughTheEntryActivity() {
        register()
        assertTrue(isInstalled())
        assertTrue(openApp())
        // Login without a scope asks for snsapi_userinfo, and success receives the code and the
        // state passed in.
        login(LoginWxOption(state = "st-1", success = { code, state -> calls.add("$code/$state") }, fail = fail))
        assertEquals("snsapi_userinfo", (wechat.lastReq as SendAuth.Req).scope)
        // The reply handled in the entry activity adds the code and the state to calls.
        assertEquals("WXEntryActivity", answer())
        assertEquals(listOf("auth-code/st-1"), calls)
        // An empty appId is refused and leaves the registered api in place.
        val registered = api
        assertFalse(registerApp(RegisterAppOption("")))
        assertSame(registered, api)
    }

    @Test
    fun declinedLoginFailsWithWeChatsCode() {
        register()
        // Any reply from the login call is discarded with clearNextStartedActivities, so only the
        // denied reply sent next is handled.
        login(LoginWxOption(success = { _, _ -> calls.add("ok") }, fail = fail))
        idleMain()
        shadowOf(host).clearNextStartedActivities()
        wechat.reply(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_AUTH_DENIED })
        answer()
        // The code comes from errCode, and the message is empty because the reply sets no errStr.
        assertEquals(listOf("fail:-4:"), calls)
    }

    @Test
    fun sendsTextVideoLinkAndMiniProgram() {
        register()
        // The scene given here is copied onto the request.
        val text = message().apply { text = "hi"; scene = 1 }
        sendText(text)
        assertEquals("WXEntryActivity", answerSent(text))
        assertEquals(1, (wechat.lastReq as SendMessageToWX.Req).scene)
        val video = message().apply { videoUrl = "http://127.0.0.1/v.mp4" }
        sendVideo(video)
        answerSent(video)
        val link = message().apply { webpageUrl = "http://127.0.0.1/page"; title = "T"; desc = "D" }
        sendLink(link)
        answerSent(link)
        assertEquals("D", (wechat.lastReq as SendMessageToWX.Req).message.description)
        val mini = message().apply { userName = "gh_1"; path = "p/a"; miniprogramType = 2 }
        sendMiniProgram(mini)
        answerSent(mini)
        val sent = (wechat.lastReq as SendMessageToWX.Req).message.mediaObject as WXMiniProgramObject
        assertEquals(listOf("gh_1", "p/a", 2), listOf(sent.userName, sent.path, sent.miniprogramType))
        // Four sends, four answers, four successes; the calls use different functions, so no
        // debounce reset is needed.
        assertEquals(listOf("ok", "ok", "ok", "ok"), calls)
    }

    @Test
    fun sendsImagesFromAFileAndFromHttp() {
        val png = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
        // Port 0 lets the system pick a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/a.png") { ex -> ex.sendResponseHeaders(200, png.size.toLong()); ex.responseBody.use { it.write(png) } }
        server.start()
        try {
            register()
            // A local file is passed on as a content URI that is the provider authority followed
            // by the absolute path.
            val file = File.createTempFile("share", ".png").apply { writeBytes(png); deleteOnExit() }
            val local = message().apply { imagePath = file.absolutePath }
            sendImage(local)
            answerSent(local)
            val fromFile = (wechat.lastReq as SendMessageToWX.Req).message.mediaObject as WXImageObject
            assertEquals("content://com.valderex.app.dc.fileprovider" + file.absolutePath, fromFile.imagePath)
            lastCallTimestamps = Map()
            val url = "http://127.0.0.1:${server.address.port}/a.png"
            val remote = message().apply { imagePath = url; thumbUrl = url }
            sendImage(remote)
            answerSent(remote)
            val msg = (wechat.lastReq as SendMessageToWX.Req).message
            // A remote image is fetched and sent as bytes, and the thumbnail URL is fetched into
            // thumbData.
            assertArrayEquals(png, (msg.mediaObject as WXImageObject).imageData)
            assertArrayEquals(png, msg.thumbData)
            // A local file that is not there is sent with an empty path.
            lastCallTimestamps = Map()
            val missing = message().apply { imagePath = file.absolutePath + ".gone" }
            sendImage(missing)
            answerSent(missing)
            assertEquals("", ((wechat.lastReq as SendMessageToWX.Req).message.mediaObject as WXImageObject).imagePath)
            assertEquals(listOf("ok", "ok", "ok"), calls)
            // An image or a thumbnail that cannot be fetched fails the call with WeChat's send-failed code.
            val gone = "http://127.0.0.1:${server.address.port}/gone.png"
            val end = System.currentTimeMillis() + 10_000
            lastCallTimestamps = Map()
            sendImage(message().apply { imagePath = gone })
            // The failure arrives from a worker thread with no stored option to wait for, so the
            // list itself is polled against the shared deadline.
            while (calls.size < 4 && System.currentTimeMillis() < end) Thread.sleep(10)
            sendLink(message().apply { webpageUrl = "http://127.0.0.1/page"; thumbUrl = gone })
            while (calls.size < 5 && System.currentTimeMillis() < end) Thread.sleep(10)
            // Both the image and the link thumbnail fail with code -3 and the unfetchable URL as
            // message.
            assertEquals(List(2) { "fail:-3:$gone" }, calls.drop(3))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun opensAMiniProgramAndCustomerService() {
        register()
        openMiniProgram(message().apply { userName = "gh_1"; path = "p" })
        // The mini program request is checked before the answer is taken, since lastReq changes
        // with each call.
        assertEquals("gh_1", (wechat.lastReq as WXLaunchMiniProgram.Req).userName)
        answer()
        openWWService(message().apply { corpId = "ww1"; url = "https://work.example/kf" })
        answer()
        assertEquals(listOf("ok", "ok"), calls)
    }

    @Test
    fun businessViewsAndPayAreAnsweredCancelled() {
        register()
        // A fresh option per call, since the first one gets its extInfo set.
        val view = { OpenBusinessViewOption("q=1", null, { _, _ -> calls.add("ok") }, fail) }
        requestMerchantTransfer(view().apply { extInfo = "{x:1}" })
        assertEquals("{x:1}", (wechat.lastReq as WXOpenBusinessView.Req).extInfo)
        answer()
        openWxPayScoreUse(view())
        // With no extInfo given, pay score use sends this default.
        assertEquals("{miniProgramType:0}", (wechat.lastReq as WXOpenBusinessView.Req).extInfo)
        answer()
        openWxPayScoreDetail(view())
        assertEquals("wxpayScoreDetail", (wechat.lastReq as WXOpenBusinessView.Req).businessType)
        answer()
        wxpay(WxPayOption("p1", "wx-prepay", "Sign=WXPay", "n", "1700000000", "s", { calls.add("paid") }, fail))
        val pay = wechat.lastReq as PayReq
        // The pay request takes appId from registration; the other fields come from the option in
        // the order given.
        assertEquals(listOf("wx0123", "wx-prepay", "Sign=WXPay"), listOf(pay.appId, pay.prepayId, pay.packageValue))
        assertEquals("WXPayEntryActivity", answer())
        // WeChat's errStr is passed on for the business views; pay passes "".
        assertEquals(List(3) { "fail:-2:cancelled" } + "fail:-2:", calls)
    }

    @Test
    fun olderWeChatVersionsAreRefused() {
        register()
        // One below merchant transfer's minimum, above customer service's; then one below pay score's.
        wechat.supportApi = 671100210
        // The version check fails the call before any request reaches the api.
        requestMerchantTransfer(OpenBusinessViewOption("q", null, null, fail))
        openWWService(message().apply { corpId = "ww1"; url = "u" })
        // The same version is still enough for customer service, so that request goes through.
        assertTrue(wechat.lastReq is WXOpenCustomerServiceChat.Req)
        wechat.lastReq = null
        wechat.supportApi = 620889343
        // Cleared so the repeated openWWService is refused for the version and not for the
        // debounce.
        lastCallTimestamps = Map()
        openWWService(message().apply { corpId = "ww1"; url = "u" })
        openWxPayScoreUse(OpenBusinessViewOption("q", null, null, fail))
        // Neither call reached the api at the lower version.
        assertEquals(null, wechat.lastReq)
        assertEquals(listOf("fail:9090003:requestMerchantTransfer: 当前微信版本不支持", "fail:9060003:openWWService: 当前微信版本不支持",
            "fail:9090004:openWxPayScore: 当前微信版本不支持"), calls)
    }

    @Test
    fun guardsComeBeforeTheRequest() {
        // Login before registration fails first, with the first code.
        login(LoginWxOption(fail = fail))
        // A 60 s debounce means the two sendText calls below are too close together.
        register(60_000)
        wechat.installed = false
        // Not installed: the second code. This call still counts for the debounce, so the next
        // sendText gets the third code even though WeChat is installed again.
        sendText(message().apply { text = "hi" })
        assertFalse(openApp())
        wechat.installed = true
        sendText(message().apply { text = "hi" })
        // openApp has no callback, so it adds nothing to calls.
        assertEquals(listOf(9010002, 9010001, 9010004), calls.map { it.split(":")[1].toInt() })
        assertEquals(null, wechat.lastReq)
    }

    @Test
    fun eachMissingFieldHasItsCode() {
        register()
        sendText(message())
        sendImage(message())
        sendVideo(message())
        sendLink(message())
        sendMiniProgram(message())
        openMiniProgram(message())
        // Missing corpId and missing url have separate codes; the timestamp reset lets the second
        // call through the debounce.
        openWWService(message().apply { url = "u" })
        lastCallTimestamps = Map()
        openWWService(message().apply { corpId = "ww1" })
        openWxPayScoreDetail(OpenBusinessViewOption("", null, null, fail))
        // Text, image, video and link each have their own code; mini program share and open share
        // one.
        assertEquals(listOf(9070001, 9020001, 9030001, 9040001, 9050001, 9050001, 9060001, 9060002, 9090001),
            calls.map { it.split(":")[1].toInt() })
        assertEquals(null, wechat.lastReq)
    }
}
