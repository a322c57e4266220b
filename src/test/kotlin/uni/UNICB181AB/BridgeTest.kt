/*
 * Checks each H5 bridge action end to end: the test posts a message as the page would, through
 * send, and reads the app's answer from the scripts the app ran in the web-view. answers picks
 * those scripts out by callback name and gives back each JSON payload, from which answer, json,
 * data and code read the parts. WeChat sends, audio playback, read-aloud through the SpeechEngine
 * shadow, media saving, links, storage and app control are each driven this way, with some host
 * events sent directly. The timings of read-aloud follow from SpeechEngine, which speaks each item
 * for 250 ms a character on the app's clock.
 */
package uni.UNICB181AB

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import io.dcloud.uniapp.extapi.HostUi
import io.dcloud.uniapp.extapi.getBackgroundAudioManager
import io.dcloud.uniapp.extapi.getStorageSync
import io.dcloud.uniapp.framework.Router
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import testsupport.AppHost
import testsupport.SpeechEngine
import uts.sdk.modules.DCloudUniWebView.UniWebViewElement
import uts.sdk.modules.cmsWeixin.api
import uts.sdk.modules.ljrmTts.ttsStop
import wechat.WeChatStandIn
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.modelbase.BaseReq
import java.io.File

/** The H5 bridge actions: a message the page posts, the answer the app sends back. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SpeechEngine::class])
class BridgeTest {
    /**
     * A new AppHost for each test, since JUnit builds a new instance per test method.
     */
    private val host = AppHost()
    /**
     * A getter, so each read asks for the app's background audio manager anew and never holds a
     * copy from an earlier start.
     */
    private val audio get() = getBackgroundAudioManager()
    /**
     * Casts whatever the WeChat module holds in api, so it only works once the module has set api
     * to a WeChatStandIn.
     */
    private val wechat get() = api as WeChatStandIn

    /**
     * Stops read-aloud and settles its callbacks before the host stops, so no speech is left
     * queued on the clock into the next test.
     */
    @After
    fun tearDown() {
        ttsStop()
        host.settle()
        host.stop()
    }

    /**
     * Posts a message with action, raw JSON data and callback name; data must already be valid
     * JSON, such as "{}" or a quoted string.
     */
    private fun send(action: String, data: String = "{}", cb: String = "cb") =
        host.pageMessage("""{"action":"$action","data":$data,"callbackName":"$cb"}""")

    /** The page's answers to that callback, each payload {code,msg,data} as the page reads it. */
    private fun answers(cb: String = "cb", page: UniWebViewElement = host.webview()) = page.scripts.mapNotNull {
        // Matches the start of an answer script for this callback and takes the JSON string
        // literal after payload =, stopping at the first ";var direct"; parsing that literal gives
        // the payload text. Scripts that do not match are dropped.
        Regex("^\\(function\\(\\)\\{var callbackName = \"$cb\";var payload = (\".*?\");var direct").find(it)?.let { m -> JSON.parse(m.groupValues[1]) as String }
    }

    /**
     * The newest answer for the callback; it throws if that callback has had no answer.
     */
    private fun answer(cb: String = "cb", page: UniWebViewElement = host.webview()) = answers(cb, page).last()
    /**
     * Parses the payload text, which the answers hold as {code,msg,data}.
     */
    private fun json(cb: String = "cb", page: UniWebViewElement = host.webview()) = JSON.parse(answer(cb, page)) as UTSJSONObject
    private fun data(cb: String = "cb") = json(cb).getJSON("data")!!
    private fun code(cb: String = "cb") = json(cb).getNumber("code")

    /** WeChat receives what the app sends from its io thread. */
    private fun sentToWeChat(): SendMessageToWX.Req {
        // Waits up to 10 s, checking every 10 ms, since the module sends to WeChat from its io
        // thread.
        val end = System.currentTimeMillis() + 10_000
        while (wechat.lastReq !is SendMessageToWX.Req) {
            assertTrue("nothing reached WeChat", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
        // Settles after the send so that any work the app posts to the main thread has run before
        // the test checks.
        host.settle()
        // lastReq is not cleared here, so tests with more than one send reset it themselves before
        // each.
        return wechat.lastReq as SendMessageToWX.Req
    }

    /**
     * Uses its own callback name st, so a status check never becomes the newest answer under cb.
     */
    private fun status() = send("getAudioStatus", cb = "st").let { data("st") }

    /**
     * Builds a read-aloud playlist; item i gets itemId a(i+1) and title 标题(i+1), so readAloud("x",
     * "y") gives a1 and a2. Its answers go to callback tts by default.
     */
    private fun readAloud(vararg texts: String, cb: String = "tts") = send("playBgAudio",
        """{"playlist":[${texts.mapIndexed { i, t -> """{"text":"$t","itemId":"a${i + 1}","title":"标题${i + 1}"}""" }.joinToString(",")}]}""", cb)

    /**
     * The answer sent when reading moves to another item, at index i with id id.
     */
    private val itemChanged = { i: Int, id: String -> """{"code":200,"msg":"tts_item_changed","data":{"status":"item_changed","currentIndex":$i,"itemId":"$id"}}""" }
    private val ready = """{"code":200,"msg":"tts_ready","data":{"status":"ready"}}"""
    /**
     * The first answer to a read-aloud request, sent before the engine reports ready.
     */
    private val pending = """{"code":200,"msg":"tts_pending","data":{"status":"pending","batteryOptimization":false}}"""

    @Test
    fun wechatLoginInstalledOpenAndMiniProgram() {
        host.start()
        send("isWechatInstalled", cb = "i")
        // The default WeChatStandIn reports WeChat as installed and answers a login with code
        // auth-code, passing the state back.
        assertEquals("""{"code":200,"msg":"已安装微信","data":{"installed":true}}""", answer("i"))
        send("wxLogin", """{"state":"s1"}""", "l")
        assertEquals("""{"code":200,"msg":"登录成功","data":{"code":"auth-code","state":"s1"}}""", answer("l"))
        send("openWechatApp", cb = "o")
        assertEquals("""{"code":200,"msg":"已打开微信","data":""}""", answer("o"))
        send("openWechatMiniApp", """{"weappId":"gh_1","path":"pages/a","miniprogramType":2}""", "m")
        // The mini program answer repeats the weappId as userName, with the path and type.
        assertEquals("""{"code":200,"msg":"打开微信小程序成功","data":{"userName":"gh_1","path":"pages/a","miniprogramType":2}}""", answer("m"))
    }

    @Test
    fun wechatMissingAnswers204AndMiniProgramNeedsAnId() {
        host.start()
        send("openWechatMiniApp", """{"path":"pages/a"}""")
        // Without weappId the mini program request is refused with 201.
        assertEquals("""{"code":201,"msg":"缺少小程序原始ID","data":""}""", answer())
        // Runs once before wechat is used, so that the cast in wechat reads an api the module has
        // set.
        send("checkWechatInstalled")
        wechat.installed = false
        send("checkWechatInstalled")
        assertEquals("""{"code":200,"msg":"未安装微信","data":{"installed":false}}""", answer())
        // With WeChat not installed, login, opening WeChat and sharing each answer 204; the action
        // name is the assertion message.
        for (action in listOf("wxLogin", "openWechatApp", "share")) {
            send(action, cb = action)
            assertEquals(action, """{"code":204,"msg":"未安装微信","data":""}""", answer(action))
        }
    }

    @Test
    fun shareSendsTheLinkWithTheShareInfoToWeChat() {
        host.start()
        // The share info is stored and answered with success; a share started later uses it.
        send("setAppShareInfo", """{"title":"城市新闻","curl":"https://www.cityportal.example/h5/news/7.html","icon":"https://static.example/icon.png"}""", "s")
        assertEquals("""{"code":200,"msg":"success","data":""}""", answer("s"))
        send("share")
        // share answers at once; the send to WeChat follows from the io thread.
        assertEquals("""{"code":200,"msg":"已发起微信分享","data":""}""", answer())
        val req = sentToWeChat()
        // The icon is downloaded and its image becomes the thumbnail, so thumbData is not empty.
        assertTrue(host.log().contains("downloadFile https://static.example/icon.png"))
        assertEquals("城市新闻", req.message.title)
        assertEquals("https://www.cityportal.example/h5/news/7.html", (req.message.mediaObject as WXWebpageObject).webpageUrl)
        assertTrue(req.message.thumbData.isNotEmpty())
        // With no platform given, the share goes to a chat session.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
    }

    @Test
    fun shareTypesAndScenes() {
        host.start()
        val cases = listOf(
            """{"type":"text","text":"你好","platform":"timeline"}""" to { r: SendMessageToWX.Req -> (r.message.mediaObject as WXTextObject).text == "你好" && r.scene == SendMessageToWX.Req.WXSceneTimeline },
            // Without an image the downloaded icon is the picture, handed to WeChat through the file provider.
            """{"type":"image","platform":"favorite"}""" to { r -> (r.message.mediaObject as WXImageObject).imagePath.startsWith("content://com.valderex.app.dc.fileprovider/") && r.scene == SendMessageToWX.Req.WXSceneFavorite },
            """{"type":"video","videoUrl":"https://static.example/v.mp4"}""" to { r -> (r.message.mediaObject as WXVideoObject).videoUrl == "https://static.example/v.mp4" },
            // An image on the app's hosts is fetched and handed over as its bytes.
            """{"type":"image","imagePath":"https://static.example/Uploads/p.png"}""" to { r -> (r.message.mediaObject as WXImageObject).imageData.contentEquals(java.io.File("stubs/backend/data/image.png").readBytes()) },
            """{"weappId":"gh_9","path":"p/i"}""" to { r -> (r.message.mediaObject as WXMiniProgramObject).let { it.userName == "gh_9" && it.path == "p/i" } }
        )
        for ((data, check) in cases) {
            Thread.sleep(100) // past the module's debounce of the same call
            (api as? WeChatStandIn)?.lastReq = null
            send("share", data)
            assertEquals("""{"code":200,"msg":"已发起微信分享","data":""}""", answer())
            // The case's JSON is the assertion message, so a failing case names itself.
            assertTrue(data, check(sentToWeChat()))
        }
    }

    @Test
    fun requestPaymentWithPayParametersGoesToWeChatPay() {
        host.start()
        // Full pay parameters go straight to WeChat Pay without asking the shop server.
        send("requestPayment", """{"partnerId":"1900000109","prepayId":"wx1","package":"Sign=WXPay","nonceStr":"n1","timeStamp":"1700000000","sign":"S"}""")
        val req = wechat.lastReq as PayReq
        // Each field of the PayReq matches its parameter, in order; package arrives as
        // packageValue.
        assertEquals(listOf("1900000109", "wx1", "Sign=WXPay", "n1", "1700000000", "S"), listOf(req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign))
        // WeChat answers that nothing was paid.
        assertEquals("""{"code":-2,"msg":"支付失败: ","data":{"errCode":-2,"errMsg":""}}""", answer())
        // The payment shows a loading text while it runs, and HostUi.loading is empty again once
        // the answer is sent.
        assertTrue(host.log().contains("loading 正在发起支付"))
        assertNull(HostUi.loading)
    }

    @Test
    fun requestPaymentThroughTheShopServer() {
        host.start()
        // A bridge call first, so the module has made its api, which is then replaced with a
        // subclass that answers PayReqs with a PayResp.
        send("checkWechatInstalled")
        // Only here does WeChat answer that the order was paid.
        api = object : WeChatStandIn(host.activity) {
            override fun sendReq(req: BaseReq): Boolean {
                if (req !is PayReq) return super.sendReq(req)
                lastReq = req
                // The response carries the request's prepayId, which comes back in the answer's
                // data.
                reply(PayResp().apply { prepayId = req.prepayId; transaction = req.transaction })
                return true
            }
        }
        send("requestPayment", """{"amount":"9.90","body":"会员","out_trade_no":"T100"}""")
        // Without pay parameters the app asks the shop server with amount, body and out_trade_no
        // as query values; the server's answer gives the partnerId sent to WeChat.
        assertTrue(host.backend.requests.any { it.startsWith("GET /shop/shop.php?ac=arcweb_pay&amount=9.90&body=") && it.endsWith("&out_trade_no=T100") })
        val req = wechat.lastReq as PayReq
        assertEquals("1900000109", req.partnerId)
        val paid = json()
        assertEquals(200, paid.getNumber("code"))
        assertEquals("支付成功", paid.getString("msg"))
        assertEquals(req.prepayId, paid.getJSON("data")!!.getString("prepayId"))
    }

    @Test
    fun requestPaymentErrors() {
        host.start()
        // Without out_trade_no the request is refused with 201 before any server call.
        send("requestPayment", """{"amount":"1","body":"b"}""")
        assertEquals("""{"code":201,"msg":"支付参数不完整","data":""}""", answer())
        // A shop answer with code 500 gives a 204 whose message carries the server's msg.
        host.backend.responses["/shop/shop.php"] = """{"code":500,"msg":"库存不足"}"""
        send("requestPayment", """{"amount":"1","body":"b","out_trade_no":"T1"}""")
        assertEquals("""{"code":204,"msg":"获取支付参数失败: 库存不足","data":""}""", answer())
        // With the test backend stopped, the request fails on the network and answers 205, and the
        // loading text is taken down.
        host.backend.stop()
        send("requestPayment", """{"amount":"1","body":"b","out_trade_no":"T1"}""")
        assertEquals(205, code())
        assertNull(HostUi.loading)
    }

    @Test
    fun userInfoAndAppVersion() {
        host.start()
        // Stores the user info, which getUserInfoWeb returns together with the app version,
        // version code, push client id and device id.
        send("setUserInfo", """{"uid":7,"name":"张三"}""")
        send("getUserInfoWeb", cb = "u")
        val info = data("u")
        assertEquals("""{"uid":7,"name":"张三"}""", JSON.stringify(info.get("userInfo")))
        assertEquals("2.2.2", info.getString("appVersion"))
        assertEquals("222", info.getString("appVersionCode"))
        val pushClientId = info.getString("pushClientId")!!
        // The push client id has 32 characters and the device id 16.
        assertEquals(listOf(32, 16), listOf(pushClientId.length, info.getString("deviceId")!!.length))
        // A stored string is read as JSON, and false signs the user out.
        send("setUserInfo", "\"{\\\"uid\\\":8}\"")
        send("getUserInfoWeb", cb = "u")
        assertEquals("""{"uid":8}""", JSON.stringify(data("u").get("userInfo")))
        send("setUserInfo", "false")
        assertNull(getStorageSync("userInfo"))
        send("getAppVersion", cb = "v")
        val v = data("v")
        // Without a known install source, installSource is empty and installChannel is unknown;
        // the push client id matches the one from getUserInfoWeb.
        assertEquals(listOf("2.2.2", "app-android", "", "unknown", false, pushClientId), listOf(v.get("version"), v.get("platform"), v.get("installSource"), v.get("installChannel"), v.get("isZhuoyitong"), v.get("pushClientId")))
        // envSignals reports the path of the installed package.
        assertEquals("/data/app/com.valderex.app-1/base.apk", v.getJSON("envSignals")!!.getString("sourceDir"))
    }

    @Test
    fun installSourceNamesTheChannel() {
        // The installer package is set before the start, so the app reads it at launch and maps it
        // to the channel name.
        host.start(before = { shadowOf(host.activity.packageManager).setInstallSourceInfo(host.activity.packageName, null, "com.xiaomi.market") })
        send("getAppVersion")
        assertEquals(listOf("com.xiaomi.market", "xiaomi", false), listOf(data().get("installSource"), data().get("installChannel"), data().get("isZhuoyitong")))
        // Another user of the phone (or a work profile) keeps its data under /data/user/<its number>.
        host.user = 10
        host.start()
        send("playBgAudio", """{"text":"你好"}""", "tts")
        assertEquals("tts_ready", json("tts").getString("msg"))
    }

    // Read aloud is refused where the restricted environment is recognised.
    @Test
    fun restrictedEnvironmentRefusesReadAloud() {
        // With this installer package the channel is zhuoyitong and isZhuoyitong is true.
        host.start(before = { shadowOf(host.activity.packageManager).setInstallSourceInfo(host.activity.packageName, null, "com.zhuoyi.appstore") })
        send("getAppVersion")
        assertEquals(listOf("zhuoyitong", true), listOf(data().get("installChannel"), data().get("isZhuoyitong")))
        // Read-aloud is refused with 502 and a reason, and no TextToSpeech instance is ever
        // created.
        send("playBgAudio", """{"text":"你好"}""")
        assertEquals("""{"code":502,"msg":"当前环境不支持语音播报，请使用鸿蒙 NEXT 或其他系统体验","data":{"ttsUnsupported":true,"reason":"zhuoyitong"}}""", answer())
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    @Test
    fun downloadedMediaIsSavedIntoTheAlbumAfterConsent() {
        host.start()
        // The download shows a loading text, then asks for storage consent; no answer is sent
        // while the dialog is open.
        send("downloadImage", """{"url":"https://static.example/p/a.png"}""")
        assertTrue(host.log().contains("loading 正在下载图片..."))
        assertEquals("存储权限使用说明", HostUi.modals.single().title)
        assertTrue(answers().isEmpty())
        host.answerModal(true)
        assertEquals("""{"code":200,"msg":"图片已保存到相册","data":""}""", answer())
        val pictures = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "App")
        // The saved file lands in Pictures/App, named with the URL's file name after an
        // underscore.
        assertTrue(pictures.listFiles()!!.single().name.endsWith("_a.png"))
        // A bare string as data is taken as the URL.
        send("downloadVideo", "\"https://static.example/v/b.mp4\"")
        assertEquals("同意并保存", HostUi.modals.single().confirmText)
        host.answerModal(true)
        assertEquals("""{"code":200,"msg":"视频已保存到相册","data":""}""", answer())
        val movies = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "App")
        // The video is saved whole into Movies/App; 2048 bytes is the length the test backend
        // serves for it.
        assertEquals(2048L, movies.listFiles()!!.single().length())
    }

    @Test
    fun saveMediaErrors() {
        host.start()
        // An empty url and a missing url are both refused with 201.
        send("downloadImage", """{"url":""}""")
        assertEquals("""{"code":201,"msg":"缺少图片地址","data":""}""", answer())
        send("downloadVideo")
        assertEquals("""{"code":201,"msg":"缺少视频地址","data":""}""", answer())
        send("downloadImage", """{"url":"https://static.example/gone.gif"}""")
        // An HTTP error answers 202 with its status code; a refused connection on port 1 answers
        // 202 with a network message.
        assertEquals("""{"code":202,"msg":"下载失败，状态码: 404","data":""}""", answer())
        send("downloadVideo", """{"url":"http://127.0.0.1:1/v.mp4"}""")
        assertEquals("""{"code":202,"msg":"下载失败，请检查网络","data":""}""", answer())
        assertNull(HostUi.loading)
        // Declined: nothing is saved and nothing answered; a file gone before saving answers 203.
        send("downloadImage", """{"url":"https://static.example/c.png"}""", "no")
        host.answerModal(false)
        assertTrue(answers("no").isEmpty())
        send("downloadImage", """{"url":"https://static.example/d.png"}""", "gone")
        // Deleting the downloaded files while the dialog is open makes the save fail with 203.
        File(host.activity.cacheDir, "uni-download").listFiles()!!.forEach { it.delete() }
        host.answerModal(true)
        assertEquals("""{"code":203,"msg":"保存到相册失败","data":""}""", answer("gone"))
    }

    @Test
    fun audioListPlaysAndEveryControlAnswers() {
        host.start()
        // The first item plays at once; the answer echoes it with missing fields as empty strings,
        // and src or url both give the audio's address.
        send("playAudioList", """{"playlist":[{"title":"早间新闻","url":"https://static.example/a.mp3","cover":"https://static.example/a.png"},{"title":"直播","src":"https://static.example/live.m3u8","artist":"电台"}]}""", "p")
        assertEquals("""{"code":200,"msg":"播放成功","data":{"title":"早间新闻","cover":"https://static.example/a.png","src":"","url":"https://static.example/a.mp3","artist":""}}""", answer("p"))
        // With no artist, the singer shown is 未知艺术家 and the track starts unpaused.
        assertEquals(listOf("https://static.example/a.mp3", "早间新闻", "未知艺术家", false), listOf(audio.src, audio.title, audio.singer, audio.paused))
        send("nextAudio", cb = "n")
        assertEquals("已切换到下一曲", json("n").getString("msg"))
        // An .m3u8 address plays with protocol hls, and an item without a cover gets the default
        // avatar image.
        assertEquals(listOf("https://static.example/live.m3u8", "电台", "hls", "https://static.example/app/appAvatar_default.png"), listOf(audio.src, audio.singer, audio.protocol, audio.coverImgUrl))
        // pauseAudio toggles: the first call pauses, the second one resumes.
        send("pauseAudio", cb = "pa")
        assertEquals("已暂停", json("pa").getString("msg"))
        assertTrue(audio.paused)
        send("pauseAudio", cb = "pa")
        assertEquals("继续播放", json("pa").getString("msg"))
        send("prevAudio", cb = "pr")
        assertEquals("早间新闻", data("pr").getString("title"))
        // After prev, index 0 is playing again in a list of two.
        assertEquals(listOf(true, true, 0, 2), status().let { listOf(it.get("isPlaying"), it.get("showPlayer"), it.get("currentIndex"), it.get("playlistLength")) })
        send("getAudioPlaylist", cb = "l")
        assertEquals(listOf("早间新闻", "直播"), data("l").getArray<UTSJSONObject>("playlist")!!.map { it.getString("title") })
        send("getPlayRecords", cb = "r")
        // Each item played so far is listed in the play records, in this order.
        assertEquals(listOf("早间新闻", "直播"), data("r").getArray<UTSJSONObject>("records")!!.map { it.getString("title") })
        send("stopBgAudio", cb = "s")
        assertEquals("""{"code":200,"msg":"success","data":""}""", answer("s"))
        // stopBgAudio empties the list, hides the player and clears the source.
        assertEquals(listOf(false, false, 0), status().let { listOf(it.get("isPlaying"), it.get("showPlayer"), it.get("playlistLength")) })
        assertEquals("", audio.src)
    }

    @Test
    fun hostAudioEventsAndASingleTrackWithItsNotification() {
        host.start()
        send("playAudioList", """{"playlist":[{"title":"一","url":"https://static.example/1.mp3"},{"title":"二","url":"https://static.example/2.mp3"}]}""")
        // The host's ended event moves to the next track; next from the last track wraps to the
        // first, and prev from the first wraps to the last.
        audio.emit("ended")
        assertEquals("二", audio.title)
        audio.emit("next")
        assertEquals("一", audio.title)
        audio.emit("prev")
        assertEquals("二", audio.title)
        // A single track joins the list after the current one, with a notification for it.
        send("playBgAudio", """{"title":"三","url":"https://static.example/3.mp3","ctype":"news","cid":12}""")
        assertEquals("""{"code":200,"msg":"success","data":{"batteryOptimization":false}}""", answer())
        send("getAudioPlaylist")
        assertEquals(listOf("一", "二", "三"), data().getArray<UTSJSONObject>("playlist")!!.map { it.getString("title") })
        val nm = shadowOf(host.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals("三", nm.getNotification(BG_AUDIO_NOTIFICATION_ID).extras.getString("android.title"))
        send("stopBgAudio")
        // Stopping removes that notification.
        assertNull(nm.getNotification(BG_AUDIO_NOTIFICATION_ID))
    }

    @Test
    fun audioErrors() {
        host.start()
        // Each bad playlist answers 201 with its own message; the data is the assertion message.
        for ((data, msg) in listOf("{}" to "播放列表为空", """{"playlist":"x"}""" to "播放列表格式错误", """{"playlist":[]}""" to "播放列表为空", """{"playlist":[1,2]}""" to "播放列表解析失败")) {
            send("playAudioList", data)
            assertEquals(data, """{"code":201,"msg":"$msg","data":""}""", answer())
        }
        send("playBgAudio", """{"title":"无"}""")
        assertEquals("""{"code":201,"msg":"音频地址为空","data":""}""", answer())
        // Pause, prev and next with nothing loaded each answer 201.
        send("pauseAudio")
        assertEquals("""{"code":201,"msg":"未加载音频","data":""}""", answer())
        send("prevAudio")
        assertEquals("""{"code":201,"msg":"播放列表为空","data":""}""", answer())
        send("nextAudio")
        assertEquals("""{"code":201,"msg":"播放列表为空","data":""}""", answer())
    }

    @Test
    fun playRecordsCountPlayingTimeAndAreKeptAcrossLaunches() {
        host.start()
        send("playBgAudio", """{"title":"甲","url":"https://static.example/j.mp3"}""")
        // 甲 plays for 20 s, then stays paused for 10 s before 乙 starts; the records survive the
        // relaunch.
        host.advance(20_000)
        send("pauseAudio")
        host.advance(10_000)
        send("playBgAudio", """{"title":"乙","url":"https://static.example/y.mp3"}""")
        host.relaunch()
        // With limit 1 only the newest record, 乙, comes back, while total still counts both.
        send("getPlayRecords", """{"limit":1}""")
        val records = data().getArray<UTSJSONObject>("records")!!
        assertEquals(2, data().get("total"))
        assertEquals(listOf("乙"), records.map { it.getString("title") })
        send("getPlayRecords")
        // The second record, 甲, counts 20 seconds: the 10 s spent paused are not added.
        assertEquals(20, data().getArray<UTSJSONObject>("records")!![1].get("playedSeconds"))
    }

    @Test
    fun sleepTimerPausesPlaybackOnceThenIsOff() {
        host.start()
        send("playBgAudio", """{"title":"甲","url":"https://static.example/j.mp3"}""")
        // The timer counts played time from 0; after 10 s, 10 of its 20 s remain.
        send("setSleepTimer", """{"duration":20}""", "set")
        assertEquals("""{"code":200,"msg":"已设置20秒后停止播放","data":{"sleepDuration":20,"elapsedPlayTime":0}}""", answer("set"))
        host.advance(10_000)
        send("getSleepTimer")
        assertEquals("""{"code":200,"msg":"success","data":{"enabled":true,"sleepDuration":20,"elapsedPlayTime":10,"remaining":10}}""", answer())
        // At 20 s the timer pauses playback and turns itself off.
        host.advance(10_000)
        assertTrue(audio.paused)
        send("getSleepTimer")
        assertEquals("""{"code":200,"msg":"success","data":{"enabled":false,"remaining":0}}""", answer())
        // Playing again later is not paused by the timer that already fired.
        send("playBgAudio", """{"title":"乙","url":"https://static.example/y.mp3"}""")
        // A new track plays 30 s without being paused, since the timer is off.
        host.advance(30_000)
        assertFalse(audio.paused)
        // A duration of 0 turns the timer off.
        send("setSleepTimer", """{"duration":0}""")
        assertEquals("""{"code":200,"msg":"已关闭定时停止","data":""}""", answer())
    }

    @Test
    fun readAloudAnswersPendingReadyAndItemChanges() {
        host.start()
        readAloud("第一条", "第二条")
        // A read-aloud request answers pending, then ready, and the engine starts on the first
        // text.
        assertEquals(listOf(pending, ready), answers("tts"))
        assertEquals("第一条", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        val s = status()
        // Status shows read-aloud playing item a1 of a two-item list.
        assertEquals(listOf(true, true, "a1", 2), listOf(s.get("isTts"), s.get("isPlaying"), s.getJSON("currentAudio")!!.get("itemId"), s.get("playlistLength")))
        // 第一条 has three characters, so the engine needs 3 × 250 = 750 ms; after that the item
        // changes to a2 and ready is sent again.
        host.advance(750)
        assertEquals(listOf(itemChanged(1, "a2"), ready), answers("tts").drop(2))
        // The second item also takes 750 ms; its end is reported with index 1 and an empty itemId,
        // and playing is then false.
        host.advance(750)
        // The end of the list is reported with an empty itemId.
        assertEquals(itemChanged(1, ""), answer("tts"))
        assertEquals(false, status().get("isPlaying"))
    }

    @Test
    fun readAloudControlsThroughTheAudioActions() {
        host.start()
        // 一二三四 takes 4 × 250 = 1000 ms to speak.
        readAloud("一二三四", "五六七八", "九十")
        send("pauseAudio")
        assertEquals("已暂停", json().getString("msg"))
        // Paused, 5000 ms pass with reading still at index 0, so the pause keeps the item from
        // ending.
        host.advance(5000)
        assertEquals(listOf(false, 0), status().let { listOf(it.get("isPlaying"), it.get("currentIndex")) })
        send("pauseAudio")
        assertEquals("继续播放", json().getString("msg"))
        send("nextAudio")
        // next moves to a2 at index 1, with the matching item-changed answer, and the engine
        // speaks the second text.
        assertEquals(listOf("已切换到下一条", "a2", 1), json().let { listOf(it.getString("msg"), it.getJSON("data")!!.get("itemId"), it.getJSON("data")!!.get("currentIndex")) })
        assertEquals(itemChanged(1, "a2"), answers("tts").last { "item_changed" in it })
        assertEquals("五六七八", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        send("prevAudio")
        // From index 1, prev goes to a1 and a second prev wraps to the last item, a3.
        send("prevAudio")
        assertEquals("a3", data().get("itemId"))
        send("getAudioPlaylist")
        assertEquals(listOf("a1", "a2", "a3"), data().getArray<UTSJSONObject>("playlist")!!.map { it.getString("itemId") })
        send("stopBgAudio")
        // After a stop, status no longer reports isTts.
        host.advance(1000)
        assertNull(status().get("isTts"))
        // One item has no previous or next.
        readAloud("只有一条")
        // A one-item list refuses next with 201.
        send("nextAudio")
        assertEquals("""{"code":201,"msg":"TTS 列表不足两条","data":""}""", answer())
    }

    @Test
    fun notificationHeadsetAndOtherAppsAudioControlReadAloud() {
        host.start()
        readAloud("一二三四", "五六七八")
        // A media button broadcast with an action extra next moves read-aloud to a2.
        host.activity.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra("action", "next"))
        host.settle()
        assertEquals(itemChanged(1, "a2"), answers("tts").last { "item_changed" in it })
        // A headset press is a key-down and a key-up.
        val press = {
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                host.activity.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)))
                host.settle()
            }
        }
        // Each press toggles: the first pauses and the second resumes.
        press()
        assertEquals(false, status().get("isPlaying"))
        press()
        assertEquals(true, status().get("isPlaying"))
        // Another app starts recording, or playing: reading pauses and stays paused when it stops.
        host.otherApp(false, recording = true)
        assertEquals(false, status().get("isPlaying"))
        host.otherApp(false)
        // Reading resumes on a press, and another app starting to play pauses it again.
        press()
        host.otherApp(true)
        assertEquals(false, status().get("isPlaying"))
        host.otherApp(false)
        // 五六七八 would end within 1000 ms if reading had resumed; after 3000 ms it is still at index
        // 1 and not playing.
        host.advance(3000)
        assertEquals(listOf(false, 1), status().let { listOf(it.get("isPlaying"), it.get("currentIndex")) })
        // The stop action ends read-aloud, so isTts is gone.
        host.activity.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra("action", "stop"))
        host.settle()
        assertNull(status().get("isTts"))
    }

    @Test
    fun readAloudFailureAndEmptyContent() {
        host.start()
        // An empty text and a non-object item give no content to read, and the request is refused
        // with 201.
        send("playBgAudio", """{"playlist":[{"text":""},"x"]}""")
        assertEquals("""{"code":201,"msg":"TTS 内容为空","data":""}""", answer())
        send("playBgAudio", """{"text":"你好世界","title":"问候"}""", "tts")
        // The item's title is shown as the current audio's title.
        assertEquals("问候", status().getJSON("currentAudio")!!.get("title"))
        // An error is raised on the engine's listener directly for utterance tts_1_0, and the app
        // answers failed with 500.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).utteranceProgressListener.onError("tts_1_0")
        host.settle()
        assertEquals("""{"code":500,"msg":"tts_failed: TTS playback error","data":{"status":"failed"}}""", answer("tts"))
    }

    @Test
    fun aNewPlaylistWhileSpeakingReplacesTheOldOne() {
        host.start()
        // The old item has ten characters, so it needs 2500 ms; only 500 ms pass before the new
        // playlist arrives.
        readAloud("第一条很长很长的新闻", cb = "old")
        host.advance(500)
        readAloud("二一", "二二", cb = "new")
        // The new request gets its own pending and ready answers under its callback.
        assertEquals(listOf(pending, ready), answers("new"))
        // 二一 has two characters, so 500 ms end it and the new list moves to a2.
        host.advance(500)
        assertEquals(itemChanged(1, "a2"), answers("new")[2])
        assertEquals("二二", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun openLinkAndOpenUrlOpenAllowedLinksInTheApp() {
        host.start()
        // Kept before the link opens, since the answer goes to the index page's web-view, not the
        // article's.
        val index = host.webview()
        val article = "https://m.cityportal.example/h5/news/8.html"
        // The curl is percent-encoded and reaches the article page decoded.
        send("openArticle", """{"curl":"${io.dcloud.uts.encodeURIComponent(article)}"}""")
        assertEquals("""{"code":200,"msg":"打开成功","data":""}""", answer(page = index))
        assertEquals(listOf("pages/arcweb/arcweb", article), listOf(host.route(), Router.top()!!.options.getString("curl")))
        // On the article page openUrl stays in the same web-view.
        send("openUrl", """{"url":"https://www.app.example/t/1"}""")
        assertEquals("location.href = \"https://www.app.example/t/1\";", host.webview().scripts.first { it.startsWith("location") })
        assertEquals(2, Router.pages.size)
        send("closePage")
        assertEquals("pages/index/index", host.route())
        // On the index page, a bare-string openUrl opens a new article page with that link.
        send("openUrl", "\"https://static.example/x.html\"")
        assertEquals("https://static.example/x.html", Router.top()!!.options.getString("curl"))
    }

    @Test
    fun browserReportCastCloseAndSwitchTab() {
        host.start()
        val index = host.webview()
        send("openSystemBrowser", """{"url":"https://example.org/a"}""")
        assertEquals("""{"code":200,"msg":"打开成功","data":""}""", answer())
        // The VIEW intent the app started is taken off the host's list.
        val view = host.started.removeAt(0)
        assertEquals(listOf(Intent.ACTION_VIEW, "https://example.org/a"), listOf(view.action, view.dataString))
        // A scheme that nothing handles answers 201.
        send("openSystemBrowser", """{"url":"nosuchapp://x"}""")
        assertEquals("""{"code":201,"msg":"打开失败","data":""}""", answer())
        // dlnaCast opens the cast page; the .mp4 address gives the mime type video/mp4.
        send("dlnaCast", """{"url":"https://static.example/v.mp4","title":"发布会"}""")
        assertEquals("""{"code":200,"msg":"投屏页面已打开","data":""}""", answer(page = index))
        assertEquals("pages/dlna-cast/dlna-cast", host.route())
        assertEquals(listOf("https://static.example/v.mp4", "发布会", "video/mp4"), Router.top()!!.options.let { o -> listOf("mediaUrl", "mediaTitle", "mimeType").map { o.getString(it) } })
        host.back()
        send("openLink", """{"url":"https://www.cityportal.example/h5/news/9.html"}""")
        send("setAppShareInfo", """{"title":"九号"}""")
        // The share info has no curl, so the report form's url is empty, while the title is
        // percent-encoded.
        send("reportContent")
        assertEquals("https://www.app.example/h5/appx/member/user-feedback-form?url=&title=%E4%B9%9D%E5%8F%B7", Router.top()!!.options.getString("curl"))
        // switchTab leaves only the index page.
        send("switchTab")
        assertEquals(listOf("pages/index/index"), Router.pages.map { it.route })
    }

    @Test
    fun linkErrors() {
        host.start()
        // Without data, each of these actions answers 201; the action name is the assertion
        // message.
        for (action in listOf("openLink", "openUrl", "openSystemBrowser", "dlnaCast")) {
            send(action, cb = action)
            assertEquals(action, 201, code(action))
        }
        for (action in listOf("openTopic", "openUrl")) {
            // A host outside the whitelist answers 203, and the route stays on the index page.
            send(action, """{"url":"https://evil.example/x"}""", action)
            assertEquals(action, """{"code":203,"msg":"不支持打开此链接","data":""}""", answer(action))
        }
        assertEquals("pages/index/index", host.route())
    }

    /**
     * The unchecked cast assumes the node's style prop is a map of style names to values.
     */
    @Suppress("UNCHECKED_CAST")
    private fun style(selector: String) = host.find(selector)!!.props!!.get("style") as io.dcloud.uts.Map<String, Any?>

    @Test
    fun pageAndScreenActions() {
        host.start()
        send("openLink", """{"url":"https://www.cityportal.example/h5/news/9.html"}""")
        send("hideHeader", """{"hide":true}""")
        assertNotNull(host.find(".arcweb-navbar-spacer"))
        send("hideHeader", """{"hide":"0"}""")
        assertNull(host.find(".arcweb-navbar-spacer"))
        send("setNavigationBarTitle", """{"title":"专题"}""")
        // The title goes to both the article header and the host's navigation bar.
        assertEquals(listOf("专题", "专题"), listOf(host.find(".navbar-title")!!.text(), HostUi.navigationBarTitle))
        send("setNavigationBarColor", """{"backgroundColor":"#123456","frontColor":"#000000"}""")
        assertEquals("""{"code":200,"msg":"success","data":""}""", answer())
        assertEquals("#123456", style(".arcweb-navbar").get("backgroundColor"))
        assertEquals("#000000", style(".navbar-title").get("color"))
        send("setScreenOrientation", """{"orientation":"landscape"}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.requestedOrientation)
        // With no orientation given, the screen is set to portrait.
        send("setScreenOrientation")
        assertEquals("Screen orientation set to: portrait", json().getString("msg"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.requestedOrientation)
        // With no data, keepScreenOn is turned on.
        send("setKeepScreenOn")
        assertEquals("""{"code":200,"msg":"keepScreenOn on","data":{"keepScreenOn":true}}""", answer())
        send("setKeepScreenOn", """{"keepScreenOn":false}""")
        assertFalse(HostUi.keepScreenOn)
        // Ebook mode stores userGrayPreference true and puts the decor view on a hardware layer;
        // reset removes the preference and the layer.
        send("setEbookMode", """{"enable":true}""")
        assertEquals(listOf("ebook_mode_on", true, View.LAYER_TYPE_HARDWARE), listOf(json().getString("msg"), getStorageSync("userGrayPreference"), host.activity.window.decorView.layerType))
        send("resetEbookMode")
        assertEquals(listOf("ebook_mode_default", null, View.LAYER_TYPE_NONE), listOf(json().getString("msg"), getStorageSync("userGrayPreference"), host.activity.window.decorView.layerType))
    }

    @Test
    fun h5StorageKeepsValuesUnderItsOwnPrefix() {
        host.start()
        // An object value is stored, and getStorage gives it back as a JSON string.
        send("setStorage", """{"key":"k","value":{"a":1}}""")
        assertEquals("""{"code":200,"msg":"success","data":""}""", answer())
        send("getStorage", """{"key":"k"}""")
        assertEquals("""{"code":200,"msg":"success","data":"{\"a\":1}"}""", answer())
        // The H5 key is not the app's own key, so the app's storage has nothing under k.
        assertNull(getStorageSync("k"))
        // The older message form: arguments in argsArray, callbackId.
        host.pageMessage("""{"action":"setStorage","argsArray":[{"key":"n","value":5}],"callbackId":"c2"}""")
        assertEquals("""{"code":200,"msg":"success","data":""}""", answer("c2"))
        send("getStorage", """{"key":"n"}""")
        // A number comes back as its string form.
        assertEquals("5", json().get("data"))
        send("removeStorage", """{"key":"k"}""")
        send("getStorage", """{"key":"k"}""")
        // A removed key reads as an empty string.
        assertEquals("", json().get("data"))
        // A missing key, or a set without value, answers 201.
        for ((action, data) in listOf("setStorage" to "{}", "setStorage" to """{"key":"k"}""", "getStorage" to "{}", "removeStorage" to "{}")) {
            send(action, data)
            assertEquals(action + data, 201, code())
        }
    }

    @Test
    fun microphonePermissionAnswersDeniedOrGranted() {
        host.start()
        send("requestMicPermission")
        // Without the permission, the answer lists RECORD_AUDIO as denied, with code 200 and msg
        // denied.
        assertEquals("""{"code":200,"msg":"denied","data":{"granted":false,"grantedList":[],"deniedList":["android.permission.RECORD_AUDIO"],"doNotAskAgainList":[]}}""", answer())
        // Once the permission is granted to the app, the second action name gives the granted
        // answer.
        shadowOf(host.activity.application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        send("requestMicrophonePermission")
        assertEquals("""{"code":200,"msg":"granted","data":{"granted":true,"grantedList":["android.permission.RECORD_AUDIO"],"deniedList":[],"doNotAskAgainList":[]}}""", answer())
    }

    @Test
    fun appControlAndUnknownActions() {
        host.start()
        // Declining the exit dialog answers that exit was cancelled, and the task stays in front.
        send("confirmExit")
        host.answerModal(false)
        assertEquals("""{"code":200,"msg":"取消退出","data":""}""", answer())
        assertFalse(shadowOf(host.activity).isTaskMovedToBack)
        send("confirmExit")
        assertEquals("是否退出应用？", HostUi.modals.single().content)
        host.answerModal(true)
        // Confirming moves the task to the back.
        assertEquals("""{"code":200,"msg":"exiting","data":""}""", answer())
        assertTrue(shadowOf(host.activity).isTaskMovedToBack)
        host.relaunch()
        // closeApp moves the task to the back without asking.
        send("closeApp")
        assertEquals("""{"code":200,"msg":"closing","data":""}""", answer())
        assertTrue(shadowOf(host.activity).isTaskMovedToBack)
        send("restartApp")
        assertEquals("""{"code":200,"msg":"restarting","data":""}""", answer())
        // restartApp starts the same activity with CLEAR_TOP and NEW_TASK and finishes the current
        // one.
        val restart = host.started.removeAt(0)
        assertEquals(host.activity.javaClass.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && restart.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(host.activity.isFinishing)
        // An unknown action answers 501 with its name in the message.
        send("flyToMoon")
        assertEquals("""{"code":501,"msg":"flyToMoon 暂未在 uni-app x Android 桥接层启用","data":""}""", answer())
    }
}
