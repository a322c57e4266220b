/*
 * Routes messages from a web page inside a native web view to Android and platform APIs, and
 * answers each one by running a JavaScript callback in that page. handleMessage reads the action,
 * data and callback name from the first array entry and dispatches on the action string. Each
 * handler replies through sendCallback or sendSuccess with a code, message and data, where 200
 * means success. The instance holds per-page state that reset clears: the web view, share info,
 * pending TTS and fullscreen callback names, one callback generation counter with its timeout, and
 * a loading timer. Audio, TTS, sleep-timer and install-cache values are declared outside the
 * class, so several handlers read and change the same player.
 */
package uni.UNICB181AB

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Handler
import android.os.Looper

import io.dcloud.uniapp.extapi.`$emit`
import io.dcloud.uniapp.extapi.navigateBack
import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.extapi.reLaunch
import io.dcloud.uniapp.extapi.request
import io.dcloud.uniapp.extapi.setNavigationBarColor
import io.dcloud.uniapp.extapi.setNavigationBarTitle
import io.dcloud.uniapp.extapi.getStorageSync
import io.dcloud.uniapp.extapi.setStorageSync
import io.dcloud.uniapp.extapi.removeStorageSync
import io.dcloud.uniapp.extapi.getSystemInfoSync
import io.dcloud.uniapp.extapi.getAppBaseInfo
import io.dcloud.uniapp.extapi.showLoading
import io.dcloud.uniapp.extapi.hideLoading
import io.dcloud.uniapp.extapi.downloadFile
import io.dcloud.uniapp.extapi.showModal
import io.dcloud.uniapp.extapi.saveImageToPhotosAlbum
import io.dcloud.uniapp.extapi.saveVideoToPhotosAlbum
import io.dcloud.uniapp.extapi.setKeepScreenOn
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.framework.extapi.ReLaunchOptions
import io.dcloud.uniapp.framework.extapi.SetNavigationBarColorOptions
import io.dcloud.uniapp.framework.extapi.SetNavigationBarTitleOptions
import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.compareTo
import io.dcloud.uts.plus
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString
import io.dcloud.uts.parseInt
import io.dcloud.uts.isNaN
import io.dcloud.uts.encodeURIComponent
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.indexOf
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.setTimeout
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.console

import java.io.BufferedReader
import java.io.File
import java.io.FileReader

import uts.sdk.modules.DCloudUniMedia.SaveImageToPhotosAlbumOptions
import uts.sdk.modules.DCloudUniMedia.SaveVideoToPhotosAlbumOptions
import uts.sdk.modules.DCloudUniModal.ShowModalOptions
import uts.sdk.modules.DCloudUniNetwork.DownloadFileOptions
import uts.sdk.modules.DCloudUniNetwork.RequestOptions
import uts.sdk.modules.DCloudUniScreenBrightness.SetKeepScreenOnOptions
import uts.sdk.modules.DCloudUniShowLoading.ShowLoadingOptions
import uts.sdk.modules.DCloudUniWebView.UniWebViewElement
import uts.sdk.modules.cmsWeixin.LoginWxOption
import uts.sdk.modules.cmsWeixin.RegisterAppOption
import uts.sdk.modules.cmsWeixin.SendWxMessageOption
import uts.sdk.modules.cmsWeixin.WxPayOption
import uts.sdk.modules.cmsWeixin.registerApp
import uts.sdk.modules.cmsWeixin.isInstalled
import uts.sdk.modules.cmsWeixin.openApp
import uts.sdk.modules.cmsWeixin.login
import uts.sdk.modules.cmsWeixin.wxpay
import uts.sdk.modules.cmsWeixin.sendVideo
import uts.sdk.modules.cmsWeixin.sendImage
import uts.sdk.modules.cmsWeixin.sendLink
import uts.sdk.modules.cmsWeixin.sendText
import uts.sdk.modules.cmsWeixin.sendMiniProgram
import uts.sdk.modules.cmsWeixin.openMiniProgram
import uts.sdk.modules.ljrmOpenSchema.openSchema

/**
 * WebviewBridge — 桥接层
 * 所有 H5 -> Native 回调 sendCallback(callbackName, { code, msg, data })
 */
open class WebviewBridge {

    // ========== 属性 ==========
    private var webviewRef: Any? = null
    /**
     * Page options set by setOptions; only the curl key is read, as the middle share-link fallback
     * in getShareHref and as the reported page in reportContent.
     */
    private var options: UTSJSONObject = _uO()

    /**
     * Title pushed by the page through setAppShareInfo; when it is empty, executeShare uses its
     * fixed default title.
     */
    private var externalShareTitle: String = ""
    /**
     * Link from setAppShareInfo; getShareHref prefers it over the curl option and currentUrl.
     */
    private var externalCurlRaw: String = ""
    /**
     * Latest page URL, set from outside through setCurrentUrl; webviewGoBack compares it before
     * and after back() to tell whether in-page history moved, and getShareHref uses it as the last
     * link fallback.
     */
    private var currentUrl: String = ""
    /**
     * Remote icon for share thumbnails; when empty, share falls back to DEFAULT_SHARE_ICON_URL.
     * Each setter clears localThumbPath, so the next share downloads the icon again.
     */
    private var shareIconUrl: String = ""
    private var localThumbPath: String = ""  // 下载后存在文件系统的缩略图本地路径
    /**
     * Set by hideHeader or setHeaderHidden and read through getHeaderHidden; reset shows the
     * header again.
     */
    private var headerHidden: Boolean = false
    /**
     * Callback name of the page call that opened the fullscreen player; notifyFullscreenExit
     * reports to it once and then clears it.
     */
    private var fullscreenVideoCallbackName: String = ""
    /**
     * Callback name of the running TTS request; notifyTtsReady and notifyTtsItemChanged may send
     * to it many times, while notifyTtsFailed and clearPendingTtsCallback empty it, after which
     * those notices are dropped.
     */
    private var pendingTtsCallback: String = ""
    /**
     * True while webviewGoBack waits its 400 ms check, so further back presses in that window are
     * reported as handled without calling back() again.
     */
    private var pendingBackCheck: Boolean = false

    /**
     * Handle of the single pending callback timeout; startCallbackTimeout clears the previous one
     * before setting a new one.
     */
    private var callbackTimer: Number? = null
    /**
     * Generation counter for async SDK calls. Every start, finish, timeout or invalidate adds one,
     * so a result whose captured generation no longer equals it is stale and ignored.
     */
    private var callbackGen: Number = 0
    /**
     * Timer that only hides the loading indicator; used by the server-side payment mode and
     * cancelled by reset.
     */
    private var loadingTimer: Number? = null

    /**
     * Reset to false and 0 at the start of each image or video download and by reset.
     */
    private var downloading: Boolean = false
    private var downloadingPercentage: Number = 0

    /**
     * Hooks set by the hosting page; enterFullscreenVideo and exitFullscreenVideo call them with
     * ?. so, when none is set, the page still gets a success reply but no player opens.
     */
    private var enterFullscreenVideoCallback: ((UTSArray<FullscreenVideoItem>, Number) -> Unit)? = null
    private var exitFullscreenVideoCallback: (() -> Unit)? = null

    // ========== 生命周期 ==========

    fun setWebviewRef(ref: Any) {
        // The reference is cast to UniWebViewElement at each use; until it is set, sendCallback,
        // pauseH5InlineVideo and webviewGoBack do nothing and navigateInternal opens a new page
        // instead.
        this.webviewRef = ref
    }

    fun setOptions(options: Any) {
        // Callers must pass a UTSJSONObject, since the value is cast directly.
        this.options = options as UTSJSONObject
    }

    fun setShareIconUrl(url: String) {
        // Clearing localThumbPath makes share download the new icon instead of reusing the old
        // thumbnail file.
        shareIconUrl = url
        localThumbPath = ""
    }

    // 缩略图地址：本地绝对路径补 file:// 前缀
    private val thumbUrl: String get() {
        if (localThumbPath == "") return ""
        if (localThumbPath.startsWith("http:") || localThumbPath.startsWith("https:")) return localThumbPath
        if (localThumbPath.startsWith("/")) return "file://" + localThumbPath
        return localThumbPath
    }

    /**
     * Returns the bridge to a blank state for a new page: drops the web view, share data and
     * pending callback names, cancels the loading timer, invalidates any login or payment in
     * flight and stops the play tick. options, the fullscreen hooks and the sleep-timer values are
     * left as they are.
     */
    fun reset() {
        webviewRef = null
        externalShareTitle = ""
        externalCurlRaw = ""
        currentUrl = ""
        shareIconUrl = ""
        if (localThumbPath != "") {
            localThumbPath = ""
        }
        headerHidden = false
        fullscreenVideoCallbackName = ""
        pendingTtsCallback = ""
        downloading = false
        downloadingPercentage = 0
        currentUrl = ""
        if (loadingTimer != null) {
            clearTimeout(loadingTimer!!)
            loadingTimer = null
        }
        // Bumping the generation here means a payment or login result that arrives after reset
        // finds a mismatched generation and sends nothing.
        invalidateCallback()
        stopPlayTimer()
        pendingBackCheck = false
    }

    // ========== 播放计时器（停止定时）==========

    fun startPlayTimer() {
        // Stopping first keeps at most one pending tick, so calling startPlayTimer twice does not
        // count play time twice.
        stopPlayTimer()
        _playTimerId = setTimeout(fun() { onPlayTimerTick() }, 10000)
    }

    fun stopPlayTimer() {
        if (_playTimerId != null) {
            clearTimeout(_playTimerId!!)
            _playTimerId = null
        }
    }

    /**
     * Runs every 10 seconds to count play time, store audio listening time and apply the sleep
     * timer.
     */
    fun onPlayTimerTick() {
        // The handle is cleared on entry because this timeout has already fired; the method then
        // either reschedules or leaves the tick stopped.
        _playTimerId = null
        // 检查 TTS 是否在播放
        val gData = getGlobalData()
        // TTS counts as playing only when it is speaking and not paused, so a paused TTS does not
        // advance the sleep countdown.
        val ttsSpeaking = ttsIsSpeaking(gData) && !ttsIsPaused(gData)

        // 检查音频是否在播放
        val player = initAudioPlayer()
        val audioPlaying = player.isPlaying

        if (ttsSpeaking || audioPlaying) {
            // Each playing tick adds a fixed 10 seconds, whatever the real time since the last
            // tick.
            _elapsedPlayTime = _elapsedPlayTime + 10

            // 累计本地播放记录时长（只追踪音频，TTS 不记录）
            if (audioPlaying) {
                updatePlayDuration(player.currentAudio, 10)
            }

            // 检查定时停止
            if (_sleepDuration > 0 && _elapsedPlayTime >= _sleepDuration) {
                if (ttsSpeaking) {
                    pauseTts()
                } else {
                    player.togglePlay()
                }
                _sleepDuration = 0
                _elapsedPlayTime = 0
                stopPlayTimer()
                return
            }
        }
        // 继续定时
        _playTimerId = setTimeout(fun() { onPlayTimerTick() }, 10000)
    }

    // ========== 本地播放记录 ==========

    fun loadPlayRecords(): UTSArray<UTSJSONObject> {
        // Records are kept as one JSON array text under audioPlayRecords; a missing key, an empty
        // or null value, unparsable text or a non-array all give an empty list instead of an
        // error.
        val v = getStorageSync("audioPlayRecords")
        if (v == null) return UTSArray<UTSJSONObject>()
        val s = "" + v
        if (s == "" || s == "null") return UTSArray<UTSJSONObject>()
        try {
            val parsed = JSON.parse(s)
            if (parsed is UTSArray<*>) {
                return parsed as UTSArray<UTSJSONObject>
            }
        } catch (e: Throwable) { }
        return UTSArray<UTSJSONObject>()
    }

    /**
     * Overwrites the whole stored list each time, so callers load, change and save the complete
     * array.
     */
    fun savePlayRecords(records: UTSArray<UTSJSONObject>) {
        setStorageSync("audioPlayRecords", JSON.stringify(records))
    }

    /**
     * Records that an audio item was played, keeping the history ordered newest first.
     */
    fun touchPlayRecord(audio: AudioItem) {
        // Records are keyed by url when it is non-empty, else by src; an item with neither is
        // never recorded.
        val id = if (audio.url != null && (audio.url as String).length > 0) audio.url as String else audio.src
        if (id == "") return
        val records = loadPlayRecords()
        var found = false
        // A hit refreshes title, cover, artist and timestamp and moves the record to the front
        // with splice plus unshift; its playedSeconds is kept.
        for (i in 0 until records.length.toInt()) {
            if (records[i].getString("url") == id) {
                records[i].set("title", audio.title)
                records[i].set("cover", audio.cover)
                records[i].set("artist", if (audio.artist != null) audio.artist!! else "")
                records[i].set("lastPlayedAt", Date.now())
                records.unshift(records.splice(i, 1)[0])
                found = true
                break
            }
        }
        // A new record starts at 0 seconds at the front. The list is trimmed only here: 100
        // entries plus a new one gives 101, and splice(100, 1) drops the oldest entry at the end.
        if (!found) {
            records.unshift(_uO(
                "title" to audio.title,
                "cover" to audio.cover,
                "url" to id,
                "artist" to if (audio.artist != null) audio.artist!! else "",
                "playedSeconds" to 0,
                "lastPlayedAt" to Date.now()
            ))
            if (records.length > 100) {
                records.splice(100, records.length - 100)
            }
        }
        savePlayRecords(records)
    }

    /**
     * Adds seconds to an existing record only, e.g. playedSeconds 30 plus one 10 s tick becomes
     * 40. If touchPlayRecord never created the record, the time is not stored.
     */
    fun updatePlayDuration(audio: AudioItem, seconds: Number) {
        val id = if (audio.url != null && (audio.url as String).length > 0) audio.url as String else audio.src
        if (id == "") return
        val records = loadPlayRecords()
        for (i in 0 until records.length.toInt()) {
            if (records[i].getString("url") == id) {
                val cur = records[i].getNumber("playedSeconds")
                // A record without playedSeconds counts from 0.
                val base = if (cur != null) cur else 0
                records[i].set("playedSeconds", base + seconds)
                savePlayRecords(records)
                return
            }
        }
    }

    // ========== Getter ==========

    fun getShareIconUrl(): String = shareIconUrl
    fun getExternalShareTitle(): String = externalShareTitle
    fun getExternalCurlRaw(): String = externalCurlRaw
    fun getCurrentUrl(): String = currentUrl
    fun setCurrentUrl(url: String) { currentUrl = url }
    fun getHeaderHidden(): Boolean = headerHidden
    fun setHeaderHidden(v: Boolean) { headerHidden = v }


    // ========== 工具方法 ==========

    private fun getJsonObject(value: Any?): UTSJSONObject? {
        // Normalizes a payload to a JSON object or null. Strings, numbers and booleans give null
        // so callers can treat them as raw values. Other objects are serialized and parsed again,
        // and one that serializes to {} also gives null, which makes every getter below return its
        // default.
        if (value == null) {
            return null
        }
        if (UTSAndroid.`typeof`(value) == "string" || UTSAndroid.`typeof`(value) == "number" || UTSAndroid.`typeof`(value) == "boolean") {
            return null
        }
        if (value is UTSJSONObject) {
            return value
        }
        // 其他对象先序列化再解析为 UTSJSONObject
        try {
            val json = JSON.stringify(value)
            if (json != null && json != "" && json != "{}") {
                val parsed = JSON.parse(json)
                if (parsed is UTSJSONObject) {
                    return parsed
                }
            }
        } catch (e: Throwable) {
        }
        return null
    }

    /**
     * Null becomes empty text; non-strings are turned into text by string concatenation.
     */
    private fun getPayloadString(value: Any?): String {
        if (value == null) return ""
        if (UTSAndroid.`typeof`(value) != "string") {
            return "" + value
        }
        return value as String
    }

    /**
     * Any non-null value is turned into text, so a number comes back as its text form and a
     * missing or null key as empty; callers treat empty as absent throughout.
     */
    private fun getString(obj: UTSJSONObject?, key: String): String {
        if (obj == null) {
            return ""
        }
        val v = obj.get(key)
        if (v == null) {
            return ""
        }
        return "" + v
    }

    /**
     * Only values whose text is true or 1 count as true, so true and '1' enable while 'yes' or
     * 'false' give false; the default applies only when the object or key is missing.
     */
    private fun getBoolean(obj: UTSJSONObject?, key: String, defaultValue: Boolean = false): Boolean {
        if (obj == null) {
            return defaultValue
        }
        val v = obj.get(key)
        if (v == null) {
            return defaultValue
        }
        val s = "" + v
        return s == "true" || s == "1"
    }

    /**
     * Numbers are returned unchanged; other values go through parseInt, so '12abc' gives 12 and
     * '3.7' gives 3, while text with no leading digits is NaN and falls back to the default.
     */
    private fun getNumber(obj: UTSJSONObject?, key: String, defaultValue: Number = 0): Number {
        if (obj == null) {
            return defaultValue
        }
        val v = obj.get(key)
        if (v == null) {
            return defaultValue
        }
        if (UTSAndroid.`typeof`(v) == "number") {
            return v as Number
        }
        val n = "" + v
        val parsed = parseInt(n)
        if (!isNaN(parsed)) {
            return parsed
        }
        return defaultValue
    }


    /**
     * Picks the share link in order: the link from setAppShareInfo, then the curl page option,
     * then currentUrl; empty if all three are empty.
     */
    private fun getShareHref(): String {
        val href = if (externalCurlRaw != "") externalCurlRaw else getString(options, "curl")
        if (href != "") {
            return href
        }
        return currentUrl
    }

    /**
     * Registers the WeChat SDK once, using the hasWechatRegistered flag so later calls skip
     * registerApp. On failure it replies 203 to the callback and returns false, so callers only
     * return.
     */
    private fun ensureWechatRegistered(callbackName: String = ""): Boolean {
        if (hasWechatRegistered) {
            return true
        }
        val success = registerApp(RegisterAppOption(WECHAT_APP_ID, WECHAT_UNIVERSAL_LINK))
        if (success) {
            hasWechatRegistered = true
            return true
        }
        sendCallback(callbackName, CallbackData(code = 203, msg = "微信小程序插件注册失败", data = ""))
        return false
    }

    /**
     * Needs both registration and an installed client. Each failure has already sent its own
     * reply, 203 or 204, so a false result means the caller must not reply again.
     */
    private fun ensureWechatAvailable(callbackName: String = ""): Boolean {
        if (!ensureWechatRegistered(callbackName)) {
            return false
        }
        if (!isInstalled()) {
            sendCallback(callbackName, CallbackData(code = 204, msg = "未安装微信", data = ""))
            return false
        }
        return true
    }

    /**
     * Maps the page's platform name to the scene number passed to the share SDK: timeline names
     * give 1, favorite names give 2, and anything else, including empty, gives 0.
     */
    private fun mapWechatScene(platform: String): Number {
        when (platform) {
            "timeline", "WXSceneTimeline", "weCircle" -> return 1
            "favorite", "WXSceneFavorite" -> return 2
            else -> return 0
        }
    }

    /**
     * Passes the six payment fields as text to wxpay; missing ones become empty strings and are
     * not checked here. A 60 s timeout guards the result, and success and fail each call
     * finishCallback first, so a result after the timeout or after a newer login or payment is
     * dropped. The loading indicator is hidden on every path, and a zero SDK error code is
     * replaced by 205.
     */
    private fun invokeWechatPay(payData: UTSJSONObject, callbackName: String) {
        val partnerId = getString(payData, "partnerId")
        val prepayId = getString(payData, "prepayId")
        val packageValue = getString(payData, "package")
        val nonceStr = getString(payData, "nonceStr")
        val timeStamp = getString(payData, "timeStamp")
        val sign = getString(payData, "sign")

        if (!ensureWechatRegistered(callbackName)) {
            hideLoading(null)
            return
        }

        val gen = startCallbackTimeout(callbackName, 60000)
        wxpay(WxPayOption(
            partnerId = partnerId,
            prepayId = prepayId,
            `package` = packageValue,
            nonceStr = nonceStr,
            timeStamp = timeStamp,
            sign = sign,
            success = { res ->
                if (!finishCallback(gen)) {
                    return@WxPayOption
                }
                hideLoading(null)
                sendSuccess(callbackName, "支付成功", res)
            },
            fail = { code, msg ->
                if (!finishCallback(gen)) {
                    return@WxPayOption
                }
                hideLoading(null)
                sendCallback(callbackName, CallbackData(
                    code = if (!numberEquals(code, 0)) code else 205,
                    msg = "支付失败: " + msg,
                    data = _uO(
                        "errCode" to code,
                        "errMsg" to msg
                    )
                ))
            }
        ))
    }

    /**
     * landscape and auto are mapped; every other value, including portrait or an unknown word,
     * locks to portrait. Returns false only when no activity is available.
     */
    private fun applyScreenOrientation(orientation: String): Boolean {
        val activity = UTSAndroid.getUniActivity()
        if (activity == null) {
            return false
        }
        activity.requestedOrientation = when (orientation) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "auto" -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        return true
    }

    /**
     * Empty URLs are refused before openSchema; otherwise its result is returned as is.
     */
    fun openExternalUrl(url: String): Boolean {
        if (url == "") {
            return false
        }
        return openSchema(url)
    }

    // ========== sendCallback ==========

    private fun sendCallback(callbackName: String, data: CallbackData) {
        // Builds a small script and runs it in the page. The data is stringified twice, first to
        // JSON text and then to a JS string literal, so the page function receives a string it
        // must parse itself. The name is tried as a window property first, then through eval so
        // dotted names also resolve. A missing name or web view means no reply at all, and errors
        // are swallowed.
        if (callbackName == "") {
            return
        }
        val ref = webviewRef as UniWebViewElement?
        if (ref == null) {
            return
        }
        try {
            val dataJson = JSON.stringify(data)
            val dataStr = JSON.stringify(dataJson)
            val nameStr = JSON.stringify(callbackName)
            var script = "(function(){"
            script += "var callbackName = " + nameStr + ";"
            script += "var payload = " + dataStr + ";"
            script += "var direct = window[callbackName];"
            script += "if (typeof direct === \"function\") { direct(payload); return; }"
            script += "try { var named = eval(callbackName); if (typeof named === \"function\") { named(payload); } } catch (e) {}"
            script += "})();"
            // 切到主线程执行 evalJS
            Handler(Looper.getMainLooper()).post(fun() {
                ref.evalJS(script)
            })
        } catch (e: Throwable) {
        }
    }

    /**
     * Code 200 marks success; the default data is an empty string, not an object.
     */
    private fun sendSuccess(callbackName: String, msg: String = "success", data: Any = "") {
        sendCallback(callbackName, CallbackData(code = 200, msg = msg, data = data))
    }

    // ========== TTS pending / ready / failed 通知 ==========

    fun notifyTtsPending(callbackName: String) {
        // Sends to the given name directly without storing it in pendingTtsCallback.
        sendSuccess(callbackName, "tts_pending", _uO("status" to "pending"))
    }

    fun notifyTtsReady() {
        // Leaves pendingTtsCallback set, so later item-change or failure notices still reach the
        // same page callback.
        val cb = pendingTtsCallback
        if (cb == "") return
        sendSuccess(cb, "tts_ready", _uO("status" to "ready"))
    }

    fun notifyTtsFailed(errorMsg: String) {
        val cb = pendingTtsCallback
        if (cb == "") return
        // Cleared before sending, so a failure is reported once and no later TTS notice reaches
        // this callback.
        pendingTtsCallback = ""
        sendCallback(cb, CallbackData(code = 500, msg = "tts_failed: " + errorMsg, data = _uO("status" to "failed")))
    }

    // ========== TTS 条目切换事件通知 ==========

    fun notifyTtsItemChanged(index: Number, itemId: String) {
        // Sent with code 200 and the new index and item id each time it is called while a TTS
        // callback is registered.
        val cb = pendingTtsCallback
        if (cb == "") return
        sendSuccess(cb, "tts_item_changed", _uO(
            "status" to "item_changed",
            "currentIndex" to index,
            "itemId" to itemId
        ))
    }

    fun clearPendingTtsCallback() {
        pendingTtsCallback = ""
    }

    /**
     * Answers unknown actions with 501 and the action name in the message.
     */
    private fun sendUnsupported(callbackName: String, action: String) {
        sendCallback(callbackName, CallbackData(code = 501, msg = action + " 暂未在 uni-app x Android 桥接层启用", data = ""))
    }

    // ========== handleMessage ==========

    // 从 H5 消息数组的第一项解析 action / data / callbackName
    private fun readBridgeMessage(detail: Any?): BridgeMessage? {
        // Only the first array entry is read and must be an object; a null or empty array, or an
        // entry without action, gives null. The callback name falls back to callbackId, data falls
        // back to argsArray[0], and missing data becomes an empty object, so handlers always
        // receive non-null data.
        val list = detail as UTSArray<*>?
        if (list == null || numberEquals(list.length, 0)) {
            return null
        }
        val first = list[0] as UTSJSONObject
        val action = getString(first, "action")
        if (action == "") {
            return null
        }
        var callbackName = getString(first, "callbackName")
        if (callbackName == "") {
            callbackName = getString(first, "callbackId")
        }
        var data: Any? = first.get("data")
        if (data == null) {
            val args = first.get("argsArray") as UTSArray<*>?
            if (args != null && args.length > 0) {
                data = args[0]
            }
        }
        return BridgeMessage(action, data ?: _uO(), callbackName)
    }

    /**
     * Dispatches on the exact action string; several aliases share one handler, e.g. wxLogin,
     * loginWechat and wechatLogin all run wechatLogin, and the four ebook or gray actions all run
     * setEbookMode, which decides by whether enable is present. Unknown actions get 501.
     */
    fun handleMessage(detail: Any) {
        val message = readBridgeMessage(detail)
        // No reply is possible here, since the callback name could not be read.
        if (message == null) {
            return
        }

        val action = message.action
        val data = message.data
        val callbackName = message.callbackName

        when (action) {
            "wxLogin",
            "loginWechat",
            "wechatLogin" -> {
                wechatLogin(data, callbackName)
            }
            "share" -> {
                share(data, callbackName)
            }
            "setAppShareInfo" -> {
                setAppShareInfo(data, callbackName)
            }
            "getUserInfoWeb" -> {
                getUserInfoWeb(data, callbackName)
            }
            "setUserInfo" -> {
                setUserInfo(data, callbackName)
            }
            "setScreenOrientation" -> {
                setScreenOrientation(data, callbackName)
            }
            "enterFullscreenVideo" -> {
                enterFullscreenVideo(data, callbackName)
            }
            "exitFullscreenVideo" -> {
                exitFullscreenVideo(data, callbackName)
            }
            "downloadImage" -> {
                downloadImage(data, callbackName)
            }
            "downloadVideo" -> {
                downloadVideo(data, callbackName)
            }
            "setEbookMode",
            "resetEbookMode",
            "defaultEbookMode",
            "setGrayMode" -> {
                setEbookMode(data, callbackName)
            }
            "openWechatApp" -> {
                openWechatApp(data, callbackName)
            }
            "checkWechatInstalled",
            "isWechatInstalled" -> {
                checkWechatInstalled(data, callbackName)
            }
            "openWechatMiniApp" -> {
                openWechatMiniApp(data, callbackName)
            }
            "hideHeader" -> {
                hideHeader(data, callbackName)
            }
            "reportContent" -> {
                reportContent(data, callbackName)
            }
            "revokePrivacy" -> {
                revokePrivacy(data, callbackName)
            }
            "closePage" -> {
                closePage(data, callbackName)
            }
            "switchTab" -> {
                switchTab(data, callbackName)
            }
            "closeApp" -> {
                closeApp(data, callbackName)
            }
            "confirmExit" -> {
                confirmExit(data, callbackName)
            }
            "restartApp" -> {
                restartApp(data, callbackName)
            }
            "openSystemBrowser" -> {
                openSystemBrowser(data, callbackName)
            }
            "openLink",
            "openArticle",
            "openTopic",
            "openAppLink" -> {
                openAppLink(data, callbackName)
            }
            "openUrl" -> {
                openUrl(data, callbackName)
            }
            "dlnaCast" -> {
                dlnaCast(data, callbackName)
            }
            "requestMicPermission",
            "requestMicrophonePermission" -> {
                requestMicPermission(data, callbackName)
            }
            "playBgAudio" -> {
                playBgAudio(data, callbackName)
            }
            "stopBgAudio" -> {
                stopBgAudio(data, callbackName)
            }
            "playAudioList" -> {
                playAudioList(data, callbackName)
            }
            "pauseAudio" -> {
                pauseAudio(data, callbackName)
            }
            "prevAudio" -> {
                prevAudio(data, callbackName)
            }
            "nextAudio" -> {
                nextAudio(data, callbackName)
            }
            "getAudioStatus" -> {
                getAudioStatus(data, callbackName)
            }
            "getAudioPlaylist" -> {
                getAudioPlaylist(data, callbackName)
            }
            "setSleepTimer" -> {
                setSleepTimer(data, callbackName)
            }
            "getSleepTimer" -> {
                getSleepTimer(data, callbackName)
            }
            "getPlayRecords" -> {
                getPlayRecords(data, callbackName)
            }
            "getAppVersion" -> {
                getAppVersion(data, callbackName)
            }
            "requestPayment" -> {
                requestPayment(data, callbackName)
            }
            "setNavigationBarTitle" -> {
                setNavigationBarTitle(data, callbackName)
            }
            "setNavigationBarColor" -> {
                setNavigationBarColor(data, callbackName)
            }
            "setStorage" -> {
                setStorage(data, callbackName)
            }
            "getStorage" -> {
                getStorage(data, callbackName)
            }
            "removeStorage" -> {
                removeStorage(data, callbackName)
            }
            "setKeepScreenOn" -> {
                setKeepScreenOn(data, callbackName)
            }
            else -> {
                sendUnsupported(callbackName, action)
            }
        }
    }

    /**
     * Downloads the icon before sharing so the thumbnail is a local file, and localThumbPath
     * caches it until the icon changes. Only http and https icons are downloaded; any other icon
     * leaves localThumbPath empty, so the share goes out without a thumbnail. A failed download or
     * a non-200 status also shares without a thumbnail rather than failing.
     */
    fun share(data: Any, callback: String?) {
        val cb = callback ?: ""
        val iconUrl = if (shareIconUrl != "") shareIconUrl else DEFAULT_SHARE_ICON_URL
        // icon 需要先下载得到 file:// 本地路径，再交给微信缩略图逻辑
        if (iconUrl != "" && localThumbPath == "" && (iconUrl.startsWith("http://") || iconUrl.startsWith("https://"))) {
            downloadFile(DownloadFileOptions(
                url = iconUrl,
                success = fun(res) {
                    if (res.statusCode == 200) {
                        localThumbPath = res.tempFilePath
                    } else {
                        localThumbPath = ""
                    }
                    // The share runs inside the download callbacks, so the page reply comes only
                    // after the download ends.
                    executeShare(data, cb)
                },
                fail = fun(err) {
                    localThumbPath = ""
                    executeShare(data, cb)
                }
            ))
            return
        }
        executeShare(data, cb)
    }

    // 执行微信分享
    private fun executeShare(data: Any, callbackName: String) {
        // Chooses one message kind in this order: mini program when type is miniProgram or a
        // userName or weappId is given; video when type is video and videoUrl is set; image when
        // type is image and an image path or thumbnail exists; text or link for type text or
        // empty; and a link for anything else. Each kind is sent with or without thumbUrl
        // depending on whether a thumbnail exists.
        val shareInfo = getJsonObject(data)
        val shareType = getString(shareInfo, "type")

        val title = if (externalShareTitle != "") externalShareTitle else "示例新闻"
        val scene = mapWechatScene(getString(shareInfo, "platform"))
        val thumb = thumbUrl
        val image = getString(shareInfo, "imagePath")
        val videoUrl = getString(shareInfo, "videoUrl")
        val text = getString(shareInfo, "text")
        val href = getShareHref()

        // userName wins over weappId when both are given.
        var userName = getString(shareInfo, "weappId")
        if (getString(shareInfo, "userName") != "") {
            userName = getString(shareInfo, "userName")
        }
        val path = getString(shareInfo, "path")
        val miniprogramType = getNumber(shareInfo, "miniprogramType", 0)

        // Checked after the payload is read; on failure the helper has already replied 203 or 204.
        if (!ensureWechatAvailable(callbackName)) {
            return
        }

        // The SDK results are discarded, so the 200 reply below means only that the share call was
        // made, not that the user finished sharing.
        val noop = fun() { }
        val noopFail = fun(_code: Number, _msg: String) { }

        try {
            if (shareType == "miniProgram" || userName != "") {
                sendMiniProgram(SendWxMessageOption(
                    scene = scene,
                    title = title,
                    desc = title,
                    thumbUrl = thumb,
                    webpageUrl = href,
                    userName = userName,
                    path = path,
                    miniprogramType = miniprogramType,
                    success = noop,
                    fail = noopFail
                ))
            } else if (shareType == "video" && videoUrl != "") {
                if (thumb != "") {
                    sendVideo(SendWxMessageOption(
                        scene = scene,
                        title = title,
                        desc = title,
                        thumbUrl = thumb,
                        webpageUrl = href,
                        videoUrl = videoUrl,
                        success = noop,
                        fail = noopFail
                    ))
                } else {
                    sendVideo(SendWxMessageOption(
                        scene = scene,
                        title = title,
                        desc = title,
                        webpageUrl = href,
                        videoUrl = videoUrl,
                        success = noop,
                        fail = noopFail
                    ))
                }
            } else if (shareType == "image" && (image != "" || thumb != "")) {
                // 优先使用图片文件路径(image)，不存在时用缩略图(thumb)作为图片内容
                if (thumb != "") {
                    // localThumbPath is passed as the image path without the file scheme that
                    // thumbUrl adds.
                    sendImage(SendWxMessageOption(
                        scene = scene,
                        title = title,
                        desc = title,
                        thumbUrl = thumb,
                        imagePath = if (image != "") image else localThumbPath,
                        success = noop,
                        fail = noopFail
                    ))
                } else {
                    sendImage(SendWxMessageOption(
                        scene = scene,
                        title = title,
                        desc = title,
                        imagePath = image,
                        success = noop,
                        fail = noopFail
                    ))
                }
            } else if (shareType == "text" || shareType == "") {
                // A non-empty text is sent as plain text; type text with empty text, or an empty
                // type with no text, becomes a link to getShareHref.
                if (text != "") {
                    sendText(SendWxMessageOption(
                        scene = scene,
                        title = title,
                        desc = title,
                        text = text,
                        success = noop,
                        fail = noopFail
                    ))
                } else {
                    if (thumb != "") {
                        sendLink(SendWxMessageOption(
                            scene = scene,
                            title = title,
                            desc = title,
                            thumbUrl = thumb,
                            webpageUrl = href,
                            success = noop,
                            fail = noopFail
                        ))
                    } else {
                        sendLink(SendWxMessageOption(
                            scene = scene,
                            title = title,
                            desc = title,
                            webpageUrl = href,
                            success = noop,
                            fail = noopFail
                        ))
                    }
                }
            } else {
                if (thumb != "") {
                    sendLink(SendWxMessageOption(
                        scene = scene,
                        title = title,
                        desc = title,
                        thumbUrl = thumb,
                        webpageUrl = href,
                        success = noop,
                        fail = noopFail
                    ))
                } else {
                    sendLink(SendWxMessageOption(
                        scene = scene,
                        title = title,
                        desc = title,
                        webpageUrl = href,
                        success = noop,
                        fail = noopFail
                    ))
                }
            }
            sendSuccess(callbackName, "已发起微信分享")
        } catch (e: Throwable) {
            // Any exception from the send calls is reported as 206 with the exception text.
            sendCallback(callbackName, CallbackData(code = 206, msg = "分享失败: " + e, data = ""))
        }
    }

    /**
     * Needs only registration, not installation; a missing client is reported as success with
     * installed false.
     */
    fun checkWechatInstalled(data: Any, callback: String?) {
        val cb = callback ?: ""
        if (!ensureWechatRegistered(cb)) {
            return
        }
        val installed = isInstalled()
        sendSuccess(cb, if (installed) "已安装微信" else "未安装微信", _uO(
            "installed" to installed
        ))
    }

    /**
     * Replies 205 when openApp returns false after the install check passed.
     */
    fun openWechatApp(data: Any, callback: String?) {
        val cb = callback ?: ""
        if (!ensureWechatAvailable(cb)) {
            return
        }
        val opened = openApp()
        if (opened) {
            sendSuccess(cb, "已打开微信")
            return
        }
        sendCallback(cb, CallbackData(code = 205, msg = "打开微信失败", data = ""))
    }

    /**
     * An empty state becomes the current time in milliseconds as decimal text. The result is
     * guarded by a 30 s timeout and the shared generation, so starting a payment before login
     * returns makes the login result be dropped. A zero SDK code on failure is reported as 207.
     */
    fun wechatLogin(data: Any, callback: String?) {
        val cb = callback ?: ""
        val params = getJsonObject(data)
        var state = getString(params, "state")
        if (state == "") {
            state = Date.now().toString(10)
        }
        if (!ensureWechatAvailable(cb)) {
            return
        }
        // Started after the availability check, so an early return never leaves a timer that would
        // later send a 202.
        val gen = startCallbackTimeout(cb, 30000)
        login(LoginWxOption(
            state = state,
            success = { code, loginState ->
                if (!finishCallback(gen)) {
                    return@LoginWxOption
                }
                sendSuccess(cb, "登录成功", _uO("code" to code, "state" to loginState))
            },
            fail = { code, msg ->
                if (!finishCallback(gen)) {
                    return@LoginWxOption
                }
                sendCallback(cb, CallbackData(code = if (!numberEquals(code, 0)) code else 207, msg = "微信登录失败: " + msg, data = _uO(
                    "errCode" to code,
                    "errMsg" to msg
                )))
            }
        ))
    }

    /**
     * Opens a feedback form with the curl page option and the shared title as encoded query
     * values; both come from stored state, not from the message data, and success is sent as soon
     * as navigation is requested.
     */
    fun reportContent(data: Any, callback: String?) {
        val url = getString(options, "curl")
        val title = externalShareTitle
        val targetUrl = "https://www.app.example/h5/appx/member/user-feedback-form?url=" + encodeURIComponent(url) + "&title=" + encodeURIComponent(title)
        gobalNavToDetail(targetUrl)
        sendSuccess(callback ?: "", "success")
    }

    /**
     * Accepts a bare URL string or an object with url. The downloaded temp file is saved only
     * after the user agrees in the storage notice; 202 covers both a network failure and a non-200
     * status.
     */
    fun downloadImage(data: Any, callback: String?) {
        var url = ""
        if (UTSAndroid.`typeof`(data) == "string") {
            url = data as String
        } else {
            url = getString(getJsonObject(data), "url")
        }
        downloading = false
        downloadingPercentage = 0
        if (url == "") {
            sendCallback(callback ?: "", CallbackData(code = 201, msg = "缺少图片地址", data = ""))
            return
        }
        val cb = callback ?: ""
        showLoading(ShowLoadingOptions(
            title = "正在下载图片..."
        ))
        downloadFile(DownloadFileOptions(
            url = url,
            success = fun(res) {
                hideLoading(null)
                if (res.statusCode != 200) {
                    sendCallback(cb, CallbackData(code = 202, msg = "下载失败，状态码: " + res.statusCode.toString(10), data = ""))
                    return
                }
                confirmThenSaveImage(res.tempFilePath, cb)
            },
            fail = fun(_err) {
                hideLoading(null)
                sendCallback(cb, CallbackData(code = 202, msg = "下载失败，请检查网络", data = ""))
            }
        ))
    }

    /**
     * Declining sends no reply, so the page callback never fires for a cancelled save.
     */
    fun confirmThenSaveImage(filePath: String, callbackName: String) {
        showModal(ShowModalOptions(
            title = "存储权限使用说明",
            content = "为将图片保存到您的手机相册，需要使用存储权限。仅写入您要保存的图片，不会读取手机中的其他文件。",
            cancelText = "取消",
            confirmText = "同意并保存",
            success = fun(res) {
                if (res.confirm) {
                    doSaveImageToAlbum(filePath, callbackName)
                }
            }
        ))
    }

    /**
     * Replies 203 on failure without passing the error detail on.
     */
    fun doSaveImageToAlbum(filePath: String, callbackName: String) {
        saveImageToPhotosAlbum(SaveImageToPhotosAlbumOptions(
            filePath = filePath,
            success = fun(res) { sendSuccess(callbackName, "图片已保存到相册") },
            fail = fun(err) { sendCallback(callbackName, CallbackData(code = 203, msg = "保存到相册失败", data = "")) }
        ))
    }

    /**
     * Same flow as downloadImage, with video texts and saveVideoToPhotosAlbum.
     */
    fun downloadVideo(data: Any, callback: String?) {
        var url = ""
        if (UTSAndroid.`typeof`(data) == "string") {
            url = data as String
        } else {
            url = getString(getJsonObject(data), "url")
        }
        downloading = false
        downloadingPercentage = 0
        if (url == "") {
            sendCallback(callback ?: "", CallbackData(code = 201, msg = "缺少视频地址", data = ""))
            return
        }
        val cb = callback ?: ""
        showLoading(ShowLoadingOptions(
            title = "正在下载视频..."
        ))
        downloadFile(DownloadFileOptions(
            url = url,
            success = fun(res) {
                hideLoading(null)
                if (res.statusCode != 200) {
                    sendCallback(cb, CallbackData(code = 202, msg = "下载失败，状态码: " + res.statusCode.toString(10), data = ""))
                    return
                }
                confirmThenSaveVideo(res.tempFilePath, cb)
            },
            fail = fun(_err) {
                hideLoading(null)
                sendCallback(cb, CallbackData(code = 202, msg = "下载失败，请检查网络", data = ""))
            }
        ))
    }

    /**
     * Same consent notice as for images; declining sends no reply.
     */
    fun confirmThenSaveVideo(filePath: String, callbackName: String) {
        showModal(ShowModalOptions(
            title = "存储权限使用说明",
            content = "为将视频保存到您的手机相册，需要使用存储权限。仅写入您要保存的视频，不会读取手机中的其他文件。",
            cancelText = "取消",
            confirmText = "同意并保存",
            success = fun(res) {
                if (res.confirm) {
                    doSaveVideoToAlbum(filePath, callbackName)
                }
            }
        ))
    }

    fun doSaveVideoToAlbum(filePath: String, callbackName: String) {
        saveVideoToPhotosAlbum(SaveVideoToPhotosAlbumOptions(
            filePath = filePath,
            success = fun(res) { sendSuccess(callbackName, "视频已保存到相册") },
            fail = fun(err) { sendCallback(callbackName, CallbackData(code = 203, msg = "保存到相册失败", data = "")) }
        ))
    }

    /**
     * userInfo may be stored as an object or as JSON text; unparsable or non-object text gives
     * null. The reply also carries the push client id, device fields and app version, with
     * appVersionCode sent as text.
     */
    fun getUserInfoWeb(data: Any, callback: String?) {
        val storedUserInfo: Any? = getStorageSync("userInfo")
        var userInfo: UTSJSONObject? = null
        if (storedUserInfo != null) {
            if (storedUserInfo is UTSJSONObject) {
                userInfo = storedUserInfo
            } else if (UTSAndroid.`typeof`(storedUserInfo) == "string") {
                val raw = storedUserInfo as String
                if (raw != "") {
                    try {
                        val parsed = JSON.parse(raw)
                        if (parsed is UTSJSONObject) {
                            userInfo = parsed
                        }
                    } catch (e: Throwable) {
                        userInfo = null
                    }
                }
            }
        }
        val storedPushClientId: Any? = getStorageSync("pushClientId")
        val pushClientId = if (storedPushClientId != null) "" + storedPushClientId else ""
        val device = getSystemInfoSync()
        val app = getAppBaseInfo(null)
        sendSuccess(callback ?: "", "success", _uO(
            "userInfo" to userInfo,
            "pushClientId" to pushClientId,
            "deviceId" to device.deviceId,
            "deviceModel" to device.deviceModel,
            "deviceBrand" to device.deviceBrand,
            "systemVersion" to device.system,
            "platform" to device.platform,
            "appVersion" to app.appVersion,
            "appVersionCode" to ("" + app.appVersionCode)
        ))
    }

    /**
     * A false or empty-string payload deletes the stored userInfo, any other payload is stored as
     * given; userInfoChanged is emitted either way so listeners can reload.
     */
    fun setUserInfo(userInfo: Any, callback: String?) {
        if (userInfo == false || userInfo == "") {
            removeStorageSync("userInfo")
            `$emit`("userInfoChanged", null)
        } else {
            setStorageSync("userInfo", userInfo)
            `$emit`("userInfoChanged", null)
        }
        sendSuccess(callback ?: "", "success")
    }

    /**
     * All three fields are overwritten, so keys left out of the payload clear earlier values to
     * empty. The thumbnail cache is cleared so the next share downloads the new icon.
     */
    fun setAppShareInfo(data: Any, callback: String?) {
        val shareInfo = getJsonObject(data)
        externalShareTitle = getString(shareInfo, "title")
        externalCurlRaw = getString(shareInfo, "curl")
        shareIconUrl = getString(shareInfo, "icon")
        localThumbPath = ""
        sendSuccess(callback ?: "", "success")
    }

    /**
     * A missing orientation means portrait; 204 is sent only when no activity exists.
     */
    fun setScreenOrientation(data: Any, callback: String?) {
        var orientation = getString(getJsonObject(data), "orientation")
        if (orientation == "") orientation = "portrait"
        val success = applyScreenOrientation(orientation)
        if (success) {
            sendSuccess(callback ?: "", "Screen orientation set to: " + orientation)
            return
        }
        sendCallback(callback ?: "", CallbackData(code = 204, msg = "当前平台不支持设置屏幕方向", data = ""))
    }

    fun setEnterFullscreenVideoCallback(cb: (UTSArray<FullscreenVideoItem>, Number) -> Unit) {
        enterFullscreenVideoCallback = cb
    }

    fun setExitFullscreenVideoCallback(cb: () -> Unit) {
        exitFullscreenVideoCallback = cb
    }

    /**
     * Accepts four shapes: a URL string, an array of URLs or objects, an object with a playlist
     * array and optional index, or a single object with url. Entries without a URL are skipped. An
     * index outside the list resets to 0, e.g. index 5 for 3 items starts at 0.
     */
    fun enterFullscreenVideo(data: Any, callback: String?) {
        var playlist = UTSArray<FullscreenVideoItem>()
        var startIndex: Number = 0

        if (UTSAndroid.`typeof`(data) == "string") {
            val url = data as String
            if (url == "") {
                sendCallback(callback ?: "", CallbackData(code = 201, msg = "视频地址为空", data = ""))
                return
            }
            playlist.push(FullscreenVideoItem(url = url, title = "", currentTime = 0))
        } else if (data is UTSArray<*>) {
            for (i in 0 until data.length.toInt()) {
                appendFullscreenVideoItem(data[i], playlist)
            }
        } else {
            val obj = getJsonObject(data)
            if (obj != null) {
                val listValue = obj.get("playlist")
                if (listValue is UTSArray<*>) {
                    for (i in 0 until listValue.length.toInt()) {
                        appendFullscreenVideoItem(listValue[i], playlist)
                    }
                    // index is read only when a playlist array is given; other shapes start at 0.
                    startIndex = getNumber(obj, "index", 0)
                } else {
                    appendFullscreenVideoItem(data, playlist)
                }
            }
        }

        if (playlist.length == 0) {
            sendCallback(callback ?: "", CallbackData(code = 201, msg = "视频地址为空", data = ""))
            return
        }

        if (startIndex < 0 || startIndex >= playlist.length) {
            startIndex = 0
        }

        // Stored before the hook runs so notifyFullscreenExit can report the exit time to this
        // callback later.
        fullscreenVideoCallbackName = callback ?: ""

        // 暂停页面内联视频
        pauseH5InlineVideo()

        // Without a hook no player opens, yet the page still gets 200.
        enterFullscreenVideoCallback?.invoke(playlist, startIndex)
        sendSuccess(fullscreenVideoCallbackName, "正在进入全屏")
    }

    /**
     * Strings become items with empty title and time 0; objects need a non-empty url, and
     * currentTime defaults to 0.
     */
    private fun appendFullscreenVideoItem(raw: Any?, items: UTSArray<FullscreenVideoItem>) {
        if (UTSAndroid.`typeof`(raw) == "string") {
            val url = raw as String
            if (url != "") {
                items.push(FullscreenVideoItem(url = url, title = "", currentTime = 0))
            }
            return
        }
        val item = getJsonObject(raw) ?: return
        val url = getString(item, "url")
        if (url == "") return
        items.push(FullscreenVideoItem(
            url = url,
            title = getString(item, "title"),
            currentTime = getNumber(item, "currentTime", 0)
        ))
    }

    /**
     * Only runs the hook; the exit time is reported later through notifyFullscreenExit.
     */
    fun exitFullscreenVideo(data: Any, callback: String?) {
        exitFullscreenVideoCallback?.invoke()
        sendSuccess(callback ?: "", "正在退出全屏")
    }

    /**
     * Pauses only the first video element in the document; others keep playing.
     */
    fun pauseH5InlineVideo() {
        console.log("[fullscreen] pauseH5InlineVideo called")
        val ref = webviewRef as UniWebViewElement?
        if (ref == null) {
            console.log("[fullscreen] pauseH5InlineVideo webview is null")
            return
        }
        Handler(Looper.getMainLooper()).post(fun() {
            ref.evalJS("var v=document.querySelector(\"video\");if(v){v.pause();}")
        })
    }

    /**
     * Reports to the stored callback once and clears it, so a second call sends nothing.
     */
    fun notifyFullscreenExit(currentTime: Number, currentIndex: Number = 0) {
        if (fullscreenVideoCallbackName != "") {
            sendCallback(fullscreenVideoCallbackName, CallbackData(
                code = 200,
                msg = "fullscreen exited",
                data = _uO(
                    "currentTime" to currentTime,
                    "currentIndex" to currentIndex
                )
            ))
        }
        fullscreenVideoCallbackName = ""
    }

    /**
     * Handles two sources: TTS when the payload has text or a playlist array, and a URL audio
     * track otherwise. TTS is refused with 502 when isInZhuoyitongEnv is true. TTS replies at once
     * with status pending and later notices follow through the notify methods; audio replies
     * success. Both replies carry the battery optimization state.
     */
    fun playBgAudio(data: Any, callback: String?) {
        val audio = getJsonObject(data)
        val title = getString(audio, "title")
        val cover = getString(audio, "cover")
        val url = getString(audio, "url")
        val text = if (audio != null) getString(audio, "text") else ""
        val ctype = getString(audio, "ctype")
        // cid is turned into text when present, so a numeric id reaches showBgAudioNofi as text.
        val cid = if (audio != null && audio.get("cid") != null) "" + audio.get("cid") else ""
        val cbName = callback ?: ""

        // ---- TTS 优先: 检查 playlist 或单条 text ----
        val playlistRaw = if (audio != null) audio.get("playlist") else null
        val startIndex = if (audio != null) getNumber(audio, "startIndex", 0) else 0
        // A playlist that is present but not an array is ignored, and the single text field
        // decides.
        val hasPlaylist = playlistRaw != null && playlistRaw is UTSArray<*>

        if (text != "" || hasPlaylist) {
            // 卓易通环境不支持 TTS，直接返回错误
            if (isInZhuoyitongEnv()) {
                // The old TTS callback is cleared so notices from an earlier request do not reach
                // this page.
                clearPendingTtsCallback()
                sendCallback(cbName, CallbackData(
                    code = 502,
                    msg = "当前环境不支持语音播报，请使用鸿蒙 NEXT 或其他系统体验",
                    data = _uO("ttsUnsupported" to true, "reason" to "zhuoyitong")
                ))
                return
            }

            val ttsItems = UTSArray<TtsItem>()

            if (hasPlaylist) {
                val rawList = playlistRaw as UTSArray<*>
                for (i in 0 until rawList.length.toInt()) {
                    val item = getJsonObject(rawList[i])
                    if (item == null) continue
                    val itemText = getString(item, "text")
                    if (itemText == "") continue
                    val itemTitle = getString(item, "title")
                    val itemCover = getString(item, "cover")
                    val voiceId = getString(item, "voiceId")
                    var itemId = getString(item, "itemId")
                    // Default ids use the original array index, so skipped entries leave gaps:
                    // entry 0 without text and entry 1 with text give only tts_1.
                    if (itemId == "") itemId = "tts_" + i
                    ttsItems.push(TtsItem(
                        text = itemText,
                        title = if (itemTitle != "") itemTitle else "语音播报",
                        cover = itemCover,
                        voiceId = voiceId,
                        itemId = itemId
                    ))
                }
            }

            // The single text is used only when the playlist produced no item; a playlist with
            // items wins over text.
            if (ttsItems.length == 0 && text != "") {
                val singleTitle = if (title != "") title else "语音播报"
                ttsItems.push(TtsItem(
                    text = text,
                    title = singleTitle,
                    cover = cover,
                    voiceId = "",
                    itemId = "tts_0"
                ))
            }

            if (ttsItems.length == 0) {
                sendCallback(cbName, CallbackData(code = 201, msg = "TTS 内容为空", data = ""))
                return
            }

            // Set before speaking so any later notifyTtsReady, notifyTtsItemChanged or
            // notifyTtsFailed reaches this callback.
            pendingTtsCallback = cbName
            speakTtsPlaylist(ttsItems, startIndex)
            // The TTS path restarts the tick unconditionally, while the audio path below starts it
            // only when none is pending; either way one tick stays pending.
            startPlayTimer()
            // 附带电池优化状态返回给 H5
            val batteryOpt = ttsCheckBatteryOptimization()
            sendSuccess(cbName, "tts_pending", _uO(
                "status" to "pending",
                "batteryOptimization" to batteryOpt
            ))
            return
        }
        // 无音频 URL 无 TTS 内容 → 直接回调错误
        if (url == "") {
            sendCallback(callback ?: "", CallbackData(code = 201, msg = "音频地址为空", data = ""))
            return
        }

        // url doubles as src, so the play record for this track is keyed by its url.
        val audioParam = AudioItem(
            title = title,
            cover = cover,
            url = url,
            src = url,
            artist = "",
        )
        val player = initAudioPlayer()
        player.play(audioParam)
        touchPlayRecord(audioParam)
        if (_playTimerId == null) {
            startPlayTimer()
        }
        // 通知业务层显示后台播放通知
        val showNotifFn = getGlobalData()?.get("showBgAudioNofi") as ((Any?, Any?, Any?) -> Unit)?
        showNotifFn?.invoke(title, ctype, cid)
        // 附带电池优化状态返回给 H5
        val batteryOpt = ttsCheckBatteryOptimization()
        sendSuccess(cbName, "success", _uO(
            "batteryOptimization" to batteryOpt
        ))
    }

    /**
     * Stops both sources: TTS if speaking, with its playlist always cleared, then the audio player
     * is reset to empty when it has a current track. The play tick and the sleep countdown are
     * cleared too, so a sleep timer does not survive a stop.
     */
    fun stopBgAudio(data: Any, callback: String?) {
        // TTS 停止
        if (ttsIsSpeaking(getGlobalData())) {
            stopTts()
        }
        // 清空 TTS 播放列表
        ttsClearPlaylist()
        // 音频停止
        val player = initAudioPlayer()
        // Only a player holding a track is reset; an idle player is left as is.
        if (player.currentAudio.url != "" || player.currentAudio.src != "") {
            player.markUserStopped()
            stopBgAudio()
            player.playlist = UTSArray<AudioItem>()
            player.currentIndex = 0
            player.currentAudio = AudioItem(title = "", cover = "", src = "")
            player.showPlayer = false
            player.isPlaying = false
        }
        stopPlayTimer()
        _elapsedPlayTime = 0
        _sleepDuration = 0
        sendSuccess(callback ?: "", "success")
    }

    /**
     * Separates missing, non-array and empty playlists with different 201 messages. Entries that
     * are not objects are skipped, while objects without url or src are still added. Playback
     * starts at index 0, the reply carries the first item, and no play record is touched here.
     */
    fun playAudioList(data: Any, callback: String?) {
        val obj = getJsonObject(data)
        val list: Any? = if (obj != null) obj.get("playlist") else null
        if (list == null) {
            sendCallback(callback ?: "", CallbackData(code = 201, msg = "播放列表为空", data = ""))
            return
        }
        if (list !is UTSArray<*>) {
            sendCallback(callback ?: "", CallbackData(code = 201, msg = "播放列表格式错误", data = ""))
            return
        }
        if (list.length == 0) {
            sendCallback(callback ?: "", CallbackData(code = 201, msg = "播放列表为空", data = ""))
            return
        }
        val items = UTSArray<AudioItem>()
        for (i in 0 until list.length.toInt()) {
            val item = getJsonObject(list[i])
            if (item == null) continue
            val title = getString(item, "title")
            val url = getString(item, "url")
            val src = getString(item, "src")
            items.push(AudioItem(
                title = title,
                cover = getString(item, "cover"),
                url = url,
                src = src,
                artist = getString(item, "artist"),
            ))
        }
        if (items.length == 0) {
            sendCallback(callback ?: "", CallbackData(code = 201, msg = "播放列表解析失败", data = ""))
            return
        }
        val player = initAudioPlayer()
        player.setPlaylist(items)
        player.playItem(0)
        if (_playTimerId == null) {
            startPlayTimer()
        }
        sendSuccess(callback ?: "", "播放成功", items[0])
    }

    /**
     * Acts as a toggle. With TTS speaking it resumes when paused and pauses otherwise, and the
     * reply text follows the state before the toggle. For audio, a track counts as loaded when url
     * or src is non-empty and not the text null, which is what a null url becomes through string
     * concatenation.
     */
    fun pauseAudio(data: Any, callback: String?) {
        // TTS 优先判断
        val ttsSpeaking = ttsIsSpeaking(getGlobalData())
        if (ttsSpeaking) {
            val paused = ttsIsPaused(getGlobalData())
            if (paused) {
                resumeTts()
            } else {
                pauseTts()
            }
            sendSuccess(callback ?: "", if (paused) "继续播放" else "已暂停")
            return
        }
        val player = initAudioPlayer()
        val urlText = "" + player.currentAudio.url
        val srcText = player.currentAudio.src
        if (urlText.length > 0 && urlText != "null" || srcText.length > 0 && srcText != "null") {
            player.togglePlay()
            // Read after togglePlay, so it is true when this call left the player paused.
            _userPaused = !player.isPlaying
            sendSuccess(callback ?: "", if (!player.isPlaying) "已暂停" else "继续播放")
        } else {
            sendCallback(callback ?: "", CallbackData(code = 201, msg = "未加载音频", data = ""))
        }
    }

    /**
     * TTS needs at least two items, else 201. For audio, the record of the new current track is
     * refreshed, which moves it to the front of the play history.
     */
    fun prevAudio(data: Any, callback: String?) {
        // TTS 优先
        val ttsSpeaking = ttsIsSpeaking(getGlobalData())
        if (ttsSpeaking) {
            val len = ttsGetPlaylist().length
            if (len <= 1) {
                sendCallback(callback ?: "", CallbackData(code = 201, msg = "TTS 列表不足两条", data = ""))
                return
            }
            ttsGotoPrev()
            sendSuccess(callback ?: "", "已切换到上一条", buildTtsCurrentItem())
            return
        }
        val player = initAudioPlayer()
        if (player.playlist.length == 0) {
            sendCallback(callback ?: "", CallbackData(code = 201, msg = "播放列表为空", data = ""))
            return
        }
        player.prev()
        touchPlayRecord(player.currentAudio)
        sendSuccess(callback ?: "", "已切换到上一曲", player.currentAudio)
    }

    /**
     * Mirror of prevAudio, moving forward in the TTS list or the audio playlist.
     */
    fun nextAudio(data: Any, callback: String?) {
        // TTS 优先
        val ttsSpeaking = ttsIsSpeaking(getGlobalData())
        if (ttsSpeaking) {
            val len = ttsGetPlaylist().length
            if (len <= 1) {
                sendCallback(callback ?: "", CallbackData(code = 201, msg = "TTS 列表不足两条", data = ""))
                return
            }
            ttsGotoNext()
            sendSuccess(callback ?: "", "已切换到下一条", buildTtsCurrentItem())
            return
        }
        val player = initAudioPlayer()
        if (player.playlist.length == 0) {
            sendCallback(callback ?: "", CallbackData(code = 201, msg = "播放列表为空", data = ""))
            return
        }
        player.next()
        touchPlayRecord(player.currentAudio)
        sendSuccess(callback ?: "", "已切换到下一曲", player.currentAudio)
    }

    /**
     * An out-of-range index gives empty text fields but still reports the index and list length,
     * so the page can tell there is no current item.
     */
    private fun buildTtsCurrentItem(): UTSJSONObject {
        val items = ttsGetPlaylist()
        val idx = ttsGetCurrentIndex()
        var cur: TtsItem? = null
        if (idx >= 0 && idx < items.length) {
            cur = items[idx]
        }
        val result = _uO()
        result.set("title", cur?.title ?: "")
        result.set("cover", cur?.cover ?: "")
        result.set("itemId", cur?.itemId ?: "")
        result.set("text", cur?.text ?: "")
        result.set("artist", "语音播报")
        result.set("isTts", true)
        result.set("currentIndex", idx)
        result.set("playlistLength", items.length)
        return result
    }

    /**
     * TTS wins when speaking: isPlaying is true unless paused, showPlayer is always true, and
     * progress fields come from the ttsPlayer entry of global data, or 0 when it is absent.
     * Without TTS, the audio player's state is sent, idle or not. Both forms include the sleep
     * countdown values.
     */
    fun getAudioStatus(data: Any, callback: String?) {
        val gData = getGlobalData()
        val ttsSpeaking = ttsIsSpeaking(gData)

        if (ttsSpeaking) {
            val player = if (gData != null) gData["ttsPlayer"] as TtsPlayer? else null
            val d = _uO()
            d.set("isPlaying", !ttsIsPaused(gData))
            d.set("showPlayer", true)
            d.set("isTts", true)

            val items = ttsGetPlaylist()
            val idx = ttsGetCurrentIndex()
            val curObj = _uO()
            // Without a player or a valid index, the title comes from ttsCurrentTitle and the item
            // id and text are left out.
            if (player != null && idx >= 0 && idx < items.length) {
                val item = items[idx]
                curObj.set("title", item.title)
                curObj.set("cover", item.cover)
                curObj.set("itemId", item.itemId)
                curObj.set("text", item.text)
            } else {
                curObj.set("title", ttsCurrentTitle(gData))
                curObj.set("cover", "")
            }
            curObj.set("artist", "语音播报")
            d.set("currentAudio", curObj)

            d.set("currentIndex", idx)
            d.set("playlistLength", items.length)
            d.set("currentMs", if (player != null) player.currentMs else 0)
            d.set("totalMs", if (player != null) player.totalMs else 0)
            d.set("currentSegment", if (player != null) player.currentSegment else 0)
            d.set("totalSegments", if (player != null) player.totalSegments else 0)
            
            d.set("elapsedPlayTime", _elapsedPlayTime)
            d.set("sleepDuration", _sleepDuration)

            sendSuccess(callback ?: "", "success", d)
            return
        }

        // 音频或未播放
        val player = initAudioPlayer()
        val d = _uO()
        d.set("isPlaying", player.isPlaying)
        d.set("showPlayer", player.showPlayer)
        d.set("currentIndex", player.currentIndex)
        d.set("currentAudio", player.currentAudio)
        d.set("playlistLength", player.playlist.length)
        d.set("elapsedPlayTime", _elapsedPlayTime)
        d.set("sleepDuration", _sleepDuration)
        sendSuccess(callback ?: "", "success", d)
    }

    /**
     * TTS items are mapped to the audio item shape with empty url and src plus isTts, so the page
     * can show both lists the same way.
     */
    fun getAudioPlaylist(data: Any, callback: String?) {
        val gData = getGlobalData()
        val ttsSpeaking = ttsIsSpeaking(gData)

        if (ttsSpeaking) {
            val items = ttsGetPlaylist()
            val idx = ttsGetCurrentIndex()
            var mapped = UTSArray<UTSJSONObject>()
            for (i in 0 until items.length.toInt()) {
                val item = items[i]
                val iobj = _uO()
                iobj.set("title", item.title)
                iobj.set("cover", item.cover)
                iobj.set("src", "")
                iobj.set("url", "")
                iobj.set("itemId", item.itemId)
                iobj.set("text", item.text)
                iobj.set("artist", "语音播报")
                iobj.set("isTts", true)
                mapped.push(iobj)
            }
            val d = _uO()
            d.set("playlist", mapped)
            d.set("currentIndex", idx)
            d.set("isPlaying", !ttsIsPaused(gData))
            d.set("isTts", true)
            sendSuccess(callback ?: "", "success", d)
            return
        }

        // 音频
        val player = initAudioPlayer()
        val d = _uO()
        d.set("playlist", player.playlist)
        d.set("currentIndex", player.currentIndex)
        d.set("isPlaying", player.isPlaying)
        sendSuccess(callback ?: "", "success", d)
    }

    /**
     * duration is in seconds and restarts the countdown from 0, e.g. 600 stops playback after
     * about 60 playing ticks of 10 s. A missing or zero duration turns the timer off. The tick is
     * started here only when audio is playing and none is pending; otherwise counting relies on a
     * tick already running.
     */
    fun setSleepTimer(data: Any, callback: String?) {
        val obj = getJsonObject(data)
        val seconds = if (obj != null) getNumber(obj, "duration", 0) else 0
        _sleepDuration = seconds
        _elapsedPlayTime = 0
        
        if (numberEquals(seconds, 0)) {
            sendSuccess(callback ?: "", "已关闭定时停止")
            return
        }

        val player = initAudioPlayer()
        if (player.isPlaying && _playTimerId == null) {
            startPlayTimer()
        }

        val d = _uO()
        d.set("sleepDuration", seconds)
        d.set("elapsedPlayTime", 0)
        sendSuccess(callback ?: "", "已设置" + seconds.toString(10) + "秒后停止播放", d)
    }

    /**
     * Remaining is duration minus elapsed, clamped at 0, e.g. 600 and 130 give 470.
     */
    fun getSleepTimer(data: Any, callback: String?) {
        if (_sleepDuration > 0) {
            val remaining = _sleepDuration - _elapsedPlayTime
            val d = _uO()
            d.set("enabled", true)
            d.set("sleepDuration", _sleepDuration)
            d.set("elapsedPlayTime", _elapsedPlayTime)
            d.set("remaining", if (remaining > 0) remaining else 0)
            sendSuccess(callback ?: "", "success", d)
            return
        }
        val d = _uO()
        d.set("enabled", false)
        d.set("remaining", 0)
        sendSuccess(callback ?: "", "success", d)
    }

    /**
     * Returns the newest records first, at most limit (default 20), plus the full count as total;
     * a limit of 0 or less returns none.
     */
    fun getPlayRecords(data: Any, callback: String?) {
        val obj = getJsonObject(data)
        val limitN = if (obj != null) getNumber(obj, "limit", 20) else 20
        val records = loadPlayRecords()
        val result = UTSArray<UTSJSONObject>()
        val end = (if (records.length < limitN) records.length else limitN)
        for (i in 0 until end.toInt()) {
            result.push(records[i])
        }
        val respData = _uO()
        respData.set("records", result)
        respData.set("total", records.length)
        sendSuccess(callback ?: "", "success", respData)
    }

    /**
     * userName wins and weappId is the fallback; without either it replies 201 before touching the
     * SDK. No timeout is started, so the reply depends on the SDK calling one of the handlers. A
     * zero failure code becomes 208.
     */
    fun openWechatMiniApp(data: Any, callback: String?) {
        val obj = getJsonObject(data)
        var userName = if (obj != null) getString(obj, "userName") else ""
        val weappId = if (obj != null) getString(obj, "weappId") else ""
        if (userName == "") {
            userName = weappId
        }
        val path = if (obj != null) getString(obj, "path") else ""
        val miniprogramType = if (obj != null) getNumber(obj, "miniprogramType", 0) else 0
        val cbName = callback ?: ""
        if (userName == "") {
            sendCallback(cbName, CallbackData(code = 201, msg = "缺少小程序原始ID", data = ""))
            return
        }
        if (!ensureWechatAvailable(cbName)) {
            return
        }
        openMiniProgram(
            SendWxMessageOption(
                miniprogramType = miniprogramType,
                userName = userName,
                path = path,
                success = {
                    sendSuccess(cbName, "打开微信小程序成功", _uO(
                        "userName" to userName,
                        "path" to path,
                        "miniprogramType" to miniprogramType
                    ))
                },
                fail = fun(code: Number, msg: String) {
                    sendCallback(cbName, CallbackData(
                        code = if (!numberEquals(code, 0)) code else 208,
                        msg = "打开微信小程序失败: " + msg,
                        data = _uO(
                            "errCode" to code,
                            "errMsg" to msg
                        )
                    ))
                }
            )
        )
    }

    /**
     * A plain string payload is the URL itself; an object must carry url.
     */
    fun openSystemBrowser(data: Any, callback: String?) {
        val obj = getJsonObject(data)
        val url = if (obj != null) getString(obj, "url") else getPayloadString(data)
        if (url == "") {
            sendCallback(callback ?: "", CallbackData(code = 201, msg = "缺少链接地址", data = ""))
            return
        }
        val success = openExternalUrl(url)
        if (success) {
            sendSuccess(callback ?: "", "打开成功")
        } else {
            sendCallback(callback ?: "", CallbackData(code = 201, msg = "打开失败", data = ""))
        }
    }

    /**
     * curl overrides url when both are given. The link is decoded by tryDecodeUrl and checked with
     * isDomainAllowed, replying 203 when refused. Accepted links always open through
     * gobalNavToDetail.
     */
    fun openAppLink(data: Any, callback: String?) {
        val obj = getJsonObject(data)
        var url = if (obj != null) getString(obj, "url") else getPayloadString(data)
        val curl = if (obj != null) getString(obj, "curl") else ""
        if (curl != "") {
            url = curl
        }
        console.log("[Bridge] openAppLink curl=" + url)
        if (url == "") {
            sendCallback(callback ?: "", CallbackData(code = 201, msg = "缺少链接地址", data = ""))
            return
        }
        val resolved = tryDecodeUrl(url)
        if (!isDomainAllowed(resolved)) {
            sendCallback(callback ?: "", CallbackData(code = 203, msg = "不支持打开此链接", data = ""))
            return
        }
        gobalNavToDetail(resolved)
        sendSuccess(callback ?: "", "打开成功")
    }

    /**
     * Unlike openAppLink, the empty check runs on the decoded value, and when isOnArcweb is true
     * the link loads in the current web view instead of a new page.
     */
    fun openUrl(data: Any, callback: String?) {
        val cb = callback ?: ""
        val obj = getJsonObject(data)
        val url = if (obj != null) getString(obj, "url") else getPayloadString(data)
        val title = if (obj != null) getString(obj, "title") else ""
        val resolved = tryDecodeUrl(url)
        console.log("[Bridge] openUrl url=" + resolved + " currentUrl=" + currentUrl + " isOnArcweb=" + isOnArcweb())
        if (resolved == "") {
            sendCallback(cb, CallbackData(code = 201, msg = "缺少链接地址", data = ""))
            return
        }
        if (!isDomainAllowed(resolved)) {
            sendCallback(cb, CallbackData(code = 203, msg = "不支持打开此链接", data = ""))
            return
        }
        // 当前在 arcweb 页面 → 同 webview 内导航
        if (isOnArcweb()) {
            navigateInternal(resolved)
        } else {
            gobalNavToDetail(resolved)
        }
        sendSuccess(cb, "打开成功")
    }

    /// 同 webview 内导航，不创建新页面
    private fun navigateInternal(url: String) {
        // JSON.stringify turns the URL into a quoted JS string literal so quotes inside it cannot
        // end the script; without a web view a new page is opened instead.
        val ref = webviewRef as UniWebViewElement?
        if (ref == null) {
            gobalNavToDetail(url)
            return
        }
        val script = "location.href = " + JSON.stringify(url) + ";"
        Handler(Looper.getMainLooper()).post(fun() {
            ref.evalJS(script)
        })
    }

    /**
     * Opens the cast page with media URL, title and MIME type as encoded query values, defaulting
     * the type to video/mp4. Success is sent right after navigateTo is requested; a navigation
     * failure is only logged.
     */
    fun dlnaCast(data: Any, callback: String?) {
        val cb = callback ?: ""
        val obj = getJsonObject(data)
        val mediaUrl = if (obj != null) getString(obj, "url") else ""
        if (mediaUrl == "") {
            sendCallback(cb, CallbackData(code = 201, msg = "缺少视频地址", data = ""))
            return
        }
        val mediaTitle = if (obj != null) getString(obj, "title") else ""
        val mimeType = if (obj != null) getString(obj, "mimeType") else ""
        val resolvedMimeType = if (mimeType != "") mimeType else "video/mp4"
        val pageUrl = "/pages/dlna-cast/dlna-cast" +
            "?mediaUrl=" + encodeURIComponent(mediaUrl) +
            "&mediaTitle=" + encodeURIComponent(mediaTitle) +
            "&mimeType=" + encodeURIComponent(resolvedMimeType)
        navigateTo(NavigateToOptions(
            url = pageUrl,
            fail = fun(err) {
                console.log("[Bridge] dlnaCast navigateTo failed")
            }
        ))
        sendSuccess(cb, "投屏页面已打开")
    }

    /**
     * Requests the record-audio permission; the reply comes from requestSystemPermissions.
     */
    fun requestMicPermission(data: Any, callback: String?) {
        val cb = callback ?: ""
        requestSystemPermissions(_uA("android.permission.RECORD_AUDIO"), cb)
    }

    /**
     * Both outcomes reply with code 200 and a granted flag, so the page must read data.granted,
     * not the code. A denial with doNotAskAgain lists every requested permission as
     * do-not-ask-again.
     */
    private fun requestSystemPermissions(permissions: UTSArray<String>, callbackName: String) {
        val activity = UTSAndroid.getUniActivity()
        if (activity == null) {
            sendCallback(callbackName, CallbackData(code = 209, msg = "无法获取 Activity", data = _uO(
                "granted" to false
            )))
            return
        }
        UTSAndroid.requestSystemPermission(
            activity,
            permissions,
            fun(allRight: Boolean, grantedList: UTSArray<String>) {
                if (!allRight) {
                    return
                }
                sendSuccess(callbackName, "granted", _uO(
                    "granted" to true,
                    "grantedList" to grantedList,
                    "deniedList" to UTSArray<String>(),
                    "doNotAskAgainList" to UTSArray<String>()
                ))
            },
            fun(doNotAskAgain: Boolean, deniedList: UTSArray<String>) {
                sendSuccess(callbackName, "denied", _uO(
                    "granted" to false,
                    "grantedList" to UTSArray<String>(),
                    "deniedList" to deniedList,
                    "doNotAskAgainList" to if (doNotAskAgain) permissions else UTSArray<String>()
                ))
            }
        )
    }

    /**
     * A missing keepScreenOn key means on. The inner call with SetKeepScreenOnOptions resolves to
     * the imported platform function, not to this method, because of its argument type.
     */
    fun setKeepScreenOn(data: Any, callback: String?) {
        val cb = callback ?: ""
        val obj = getJsonObject(data)
        val keepScreenOn = getBoolean(obj, "keepScreenOn", true)
        setKeepScreenOn(SetKeepScreenOnOptions(
            keepScreenOn = keepScreenOn,
            success = {
                sendSuccess(cb, if (keepScreenOn) "keepScreenOn on" else "keepScreenOn off", _uO(
                    "keepScreenOn" to keepScreenOn
                ))
            },
            fail = {
                sendCallback(cb, CallbackData(code = 209, msg = "设置屏幕常亮失败: " + it.errMsg, data = _uO(
                    "keepScreenOn" to keepScreenOn
                )))
            }
        ))
    }

    /**
     * Returns true when it took over the back press. It calls back() and after 400 ms compares
     * currentUrl: a changed URL means history moved; an unchanged one is taken as no history and
     * the page is closed with navigateBack. Returns false without a web view or known URL, leaving
     * the press to the caller. This relies on setCurrentUrl being called within 400 ms of a
     * history change.
     */
    fun webviewGoBack(): Boolean {
        val ref = webviewRef as UniWebViewElement?
        val urlBefore = currentUrl
        if (ref == null || urlBefore == "") {
            return false
        }
        // A second press during the wait is swallowed so back() does not run twice.
        if (pendingBackCheck) {
            return true
        }
        pendingBackCheck = true
        ref.back()
        setTimeout(fun() {
            pendingBackCheck = false
            if (currentUrl != urlBefore) {
                console.log("[Bridge] webview 内部历史回退成功: " + urlBefore + " -> " + currentUrl)
            } else {
                console.log("[Bridge] webview 无内部历史可退，退出 arcweb")
                navigateBack(null)
            }
        }, 400)
        return true
    }

    /**
     * Lowercases the installer package name and returns the label of the first rule whose
     * substring it contains, so rule order decides when several match; an empty name or no match
     * gives unknown.
     */
    private fun mapInstallChannel(installSource: String): String {
        if (installSource == "") {
            return "unknown"
        }
        val source = toLowerCase(installSource)
        if (indexOf(source, "zhuoyitong") >= 0 || indexOf(source, "zhuoyi") >= 0 || indexOf(source, "zyt") >= 0) {
            return "zhuoyitong"
        }
        if (indexOf(source, "xiaomi") >= 0 || indexOf(source, "miui") >= 0) {
            return "xiaomi"
        }
        if (indexOf(source, "huawei") >= 0 || indexOf(source, "hwp") >= 0) {
            return "huawei"
        }
        if (indexOf(source, "oppo") >= 0) {
            return "oppo"
        }
        if (indexOf(source, "vivo") >= 0) {
            return "vivo"
        }
        if (indexOf(source, "tencent") >= 0 || indexOf(source, "qq") >= 0) {
            return "tencent"
        }
        if (indexOf(source, "qihoo") >= 0 || indexOf(source, "360") >= 0) {
            return "qihu360"
        }
        if (indexOf(source, "baidu") >= 0) {
            return "baidu"
        }
        if (indexOf(source, "meizu") >= 0) {
            return "meizu"
        }
        if (indexOf(source, "oneplus") >= 0) {
            return "oneplus"
        }
        if (indexOf(source, "samsung") >= 0 || indexOf(source, "galaxy") >= 0) {
            return "samsung"
        }
        if (indexOf(source, "google") >= 0 || indexOf(source, "android.vending") >= 0) {
            return "google"
        }
        return "unknown"
    }

    /**
     * Uses the same three substrings as the first rule of mapInstallChannel after lowercasing, so
     * an installer name containing ZYT also matches.
     */
    private fun isZhuoyitongSource(installSource: String): Boolean {
        val source = toLowerCase(installSource)
        if (source == "") {
            return false
        }
        return indexOf(source, "zhuoyitong") >= 0
            || indexOf(source, "zhuoyi") >= 0
            || indexOf(source, "zyt") >= 0
    }

    /**
     * Only the text is lowercased, so keywords must be given in lowercase to match.
     */
    private fun hasEnvKeyword(text: String, keywords: UTSArray<String>): Boolean {
        if (text == "") {
            return false
        }
        val source = toLowerCase(text)
        for (i in 0 until keywords.length.toInt()) {
            if (indexOf(source, keywords[i]) >= 0) {
                return true
            }
        }
        return false
    }

    /**
     * Reuses the result cached by getAndroidInstallInfo, so the file and package checks run only
     * on the first call.
     */
    fun isInZhuoyitongEnv(): Boolean {
        val installInfo = getAndroidInstallInfo()
        return installInfo.getBoolean("isZhuoyitong") == true
    }

    // 逐行读取文件（最多 maxLines 行），任一行包含关键词即返回 true
    private fun fileContainsAnyKeyword(path: String, keywords: UTSArray<String>, maxLines: Number): Boolean {
        // Returns false for a missing or unreadable file, including any read error; the reader is
        // closed in finally on every path, also on an early match. Only the line is lowercased, so
        // keywords must be lowercase.
        try {
            val file = File(path)
            if (!file.exists()) return false
            val reader = BufferedReader(FileReader(file))
            try {
                var line: String? = reader.readLine()
                var lineCount = 0
                while (line != null && lineCount < maxLines) {
                    lineCount++
                    val lower = toLowerCase(line)
                    for (i in 0 until keywords.length.toInt()) {
                        if (indexOf(lower, keywords[i]) >= 0) {
                            return true
                        }
                    }
                    line = reader.readLine()
                }
                return false
            } finally {
                reader.close()
            }
        } catch (e: Throwable) {
            return false
        }
    }

    /**
     * Joins six build fields with a bar so one keyword search covers all of them; null fields
     * become empty.
     */
    private fun buildFingerprintText(): String {
        val manufacturer = android.os.Build.MANUFACTURER
        val brand = android.os.Build.BRAND
        val model = android.os.Build.MODEL
        val device = android.os.Build.DEVICE
        val product = android.os.Build.PRODUCT
        val fingerprint = android.os.Build.FINGERPRINT
        return (manufacturer ?: "") + "|" + (brand ?: "") + "|" + (model ?: "") + "|" + (device ?: "") + "|" + (product ?: "") + "|" + (fingerprint ?: "")
    }

    /**
     * 检测运行时路径：通过 PackageManager 获取 APK 安装路径(sourceDir)和应用数据目录(dataDir)。
     * sourceDir 非空且不在 /data/app/ 下，或 dataDir 非空且不在 /data/user/<用户号>/、/data/data/ 下时，
     * pathAbnormal=true。
     */
    private fun detectRuntimePathInfo(): UTSJSONObject {
        // Example: sourceDir /data/app/x/base.apk with dataDir /data/user/0/pkg is normal, while
        // dataDir /mnt/x is abnormal whatever sourceDir holds. An exception leaves both paths
        // empty, which counts as normal.
        val result = _uO()
        var sourceDir = ""
        var dataDir = ""
        try {
            val context = UTSAndroid.getAppContext()
            if (context != null && context.packageName != null && context.packageName != "" && context.packageManager != null) {
                val pkg = context.packageName
                val pm = context.packageManager
                val info = pm.getApplicationInfo(pkg, 0)
                sourceDir = if (info.sourceDir != null) info.sourceDir else ""
                dataDir = if (info.dataDir != null) info.dataDir else ""
            }
        } catch (e: Throwable) {
            dataDir = ""
        }
        result.set("sourceDir", sourceDir)
        result.set("dataDir", dataDir)
        val sourceAbnormal = sourceDir != "" && sourceDir.indexOf("/data/app/") != 0
        val dataStandard = dataDir == "" || Regex("^/data/user/\\d+/").containsMatchIn(dataDir) || dataDir.indexOf("/data/data/") == 0
        val abnormal = if (dataStandard) sourceAbnormal else true
        result.set("pathAbnormal", abnormal)
        return result
    }

    /**
     * Builds and caches the install and environment report. The installer name comes from
     * getInstallSourceInfo on Android 11 and later and from getInstallerPackageName before that.
     * isZhuoyitong is true when any of seven signals hits: installer name, build fields, display
     * id, cgroup or mounts container keywords, an abnormal app path, or listed native libraries in
     * the process maps. The signal map stays in the result so getAppVersion can report each hit.
     */
    private fun getAndroidInstallInfo(): UTSJSONObject {
        if (_cachedInstallInfo != null) {
            return _cachedInstallInfo!!
        }
        val result = _uO()
        var installSource = ""
        try {
            val context = UTSAndroid.getAppContext()
            if (context != null) {
                val pkg = context.packageName
                if (pkg != null && pkg != "") {
                    val pm = context.packageManager
                    if (pm != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            val info = pm.getInstallSourceInfo(pkg)
                            installSource = info.installingPackageName ?: ""
                        } else {
                            installSource = pm.getInstallerPackageName(pkg) ?: ""
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            installSource = ""
        }

        // 环境信号
        val envSignals = _uO()
        val installHit = isZhuoyitongSource(installSource)
        envSignals.set("installSourceHit", installHit)
        val buildHit = hasEnvKeyword(buildFingerprintText(), _uA("zhuoyi", "zhuoyitong", "zyt"))
        envSignals.set("buildHit", buildHit)
        val displayText = if (android.os.Build.DISPLAY != null) android.os.Build.DISPLAY else ""
        val displayHit = hasEnvKeyword(displayText, _uA("zyt", "zhuoyi", "zhuoyitong"))
        envSignals.set("displayHit", displayHit)
        // cgroup / mounts 容器特征检测
        val cgroupHit = fileContainsAnyKeyword("/proc/self/cgroup",
            _uA("isulad", "kubepods", "docker", "ctr-", "lxc"), 100)
        envSignals.set("cgroupHit", cgroupHit)
        val mountsHit = fileContainsAnyKeyword("/proc/self/mounts",
            _uA("isulad", "kubepods", "/var/lib/docker", "lxc"), 300)
        envSignals.set("mountsHit", mountsHit)
        // 运行时路径检测：sourceDir/dataDir 路径异常检测
        val pathInfo = detectRuntimePathInfo()
        envSignals.set("sourceDir", pathInfo.getString("sourceDir"))
        envSignals.set("dataDir", pathInfo.getString("dataDir"))
        val pathAbnormal = pathInfo.getBoolean("pathAbnormal") == true
        envSignals.set("pathAbnormal", pathAbnormal)
        // /proc/self/maps：检测进程已加载的虚拟化 / Hook 相关 .so
        val mapsHit = fileContainsAnyKeyword("/proc/self/maps",
            _uA("libdroidbox", "libvmos", "libva++", "libzzvm", "libxposed", "libzygisk", "libartti"), 500)
        envSignals.set("mapsVirtualSo", mapsHit)
        result.set("installSource", installSource)
        result.set("installChannel", mapInstallChannel(installSource))
        result.set("isZhuoyitong",
            installHit || buildHit || displayHit || cgroupHit || mountsHit || pathAbnormal || mapsHit)
        result.set("envSignals", envSignals)
        // Cached even when every check failed, so failures are not retried on later calls.
        _cachedInstallInfo = result
        return result
    }

    /**
     * Merges app, device and push id fields with the cached install report; missing install fields
     * default to empty and unknown.
     */
    fun getAppVersion(data: Any, callback: String?) {
        val app = getAppBaseInfo(null)
        val version = if (app.appVersion != null) "" + app.appVersion else ""
        val device = getSystemInfoSync()
        val storedPushClientId: Any? = getStorageSync("pushClientId")
        val pushClientId = if (storedPushClientId != null) "" + storedPushClientId else ""
        val result = _uO(
            "version" to version,
            "platform" to "app-android",
            "appVersionCode" to ("" + app.appVersionCode),
            "deviceId" to device.deviceId,
            "deviceModel" to device.deviceModel,
            "deviceBrand" to device.deviceBrand,
            "systemVersion" to device.system,
            "pushClientId" to pushClientId
        )
        val installInfo = getAndroidInstallInfo()
        val installSource = installInfo.getString("installSource")
        val installChannel = installInfo.getString("installChannel")
        val isZhuoyitong = installInfo.getBoolean("isZhuoyitong")
        val rawEnvSignals = installInfo.get("envSignals")
        val envSignals = if (rawEnvSignals != null) rawEnvSignals as UTSJSONObject else _uO()
        result.set("installSource", if (installSource != null) installSource else "")
        result.set("installChannel", if (installChannel != null) installChannel else "unknown")
        result.set("isZhuoyitong", isZhuoyitong == true)
        result.set("envSignals", envSignals)
        sendSuccess(callback ?: "", "success", result)
    }

    /**
     * Two modes chosen by the payload: with partnerId and prepayId it pays at once; otherwise
     * amount, body and out_trade_no are posted to the shop endpoint, and its data object goes to
     * invokeWechatPay when the code reads 200. Any other payload gets 201 without a network call.
     */
    fun requestPayment(data: Any, callback: String?) {
        val obj = getJsonObject(data)
        val cbName = callback ?: ""

        // 模式 0: 直接使用微信支付参数
        val payPartnerId = getString(obj, "partnerId")
        val payPrepayId = getString(obj, "prepayId")
        if (payPartnerId != "" && payPrepayId != "") {
            showLoading(ShowLoadingOptions(title = "正在发起支付"))
            invokeWechatPay(obj ?: _uO(), cbName)
            return
        }

        // 模式 1: 凭 amount/body/out_trade_no 向服务端获取支付参数
        val amount = getString(obj, "amount")
        val body = getString(obj, "body")
        val outTradeNo = getString(obj, "out_trade_no")
        if (amount != "" && body != "" && outTradeNo != "") {
            showLoading(ShowLoadingOptions(title = "正在发起支付"))
            // The 10 s timer only hides the spinner; it neither cancels the request nor replies to
            // the page.
            startLoadingTimer(10000)
            val paymentHeaders = createRequestHeaders()
            val paymentPayload = _uO(
                "ac" to "arcweb_pay",
                "amount" to amount,
                "body" to body,
                "out_trade_no" to outTradeNo
            )
            val opt = RequestOptions<UTSJSONObject>(
                url = "https://open.app.example/shop/shop.php",
                data = paymentPayload,
                header = paymentHeaders,
                success = fun(res) {
                    val resJson = res.data
                    val resData = resJson?.get("data") as UTSJSONObject?
                    val code = if (resJson != null && resJson.get("code") != null) "" + resJson.get("code") else ""
                    // The code is compared as text with 200, and a missing data object counts as
                    // failure.
                    if (code == "200" && resData != null) {
                        // The loading indicator stays up after this until the payment result or
                        // the 60 s timeout in invokeWechatPay hides it.
                        clearLoadingTimer()
                        invokeWechatPay(resData, cbName)
                    } else {
                        clearLoadingTimer()
                        hideLoading(null)
                        val msg = if (resJson != null && resJson.get("msg") != null) "" + resJson.get("msg") else "获取支付参数失败"
                        sendCallback(cbName, CallbackData(code = 204, msg = "获取支付参数失败: " + msg, data = ""))
                    }
                },
                fail = fun(err) {
                    clearLoadingTimer()
                    hideLoading(null)
                    sendCallback(cbName, CallbackData(code = 205, msg = "请求支付参数失败: " + err, data = ""))
                }
            )
            request<UTSJSONObject>(opt)
            return
        }

        sendCallback(cbName, CallbackData(code = 201, msg = "支付参数不完整", data = ""))
    }

    // ========== 导航栏控制 ==========

    fun setNavigationBarTitle(data: Any, callback: String?) {
        // An empty title changes nothing but still replies success; otherwise the title is set and
        // webviewTitleUpdate is emitted. The call with SetNavigationBarTitleOptions reaches the
        // imported platform function because of its argument type.
        val title = getString(getJsonObject(data), "title")
        if (title != "") {
            setNavigationBarTitle(SetNavigationBarTitleOptions(title))
            `$emit`("webviewTitleUpdate", title)
        }
        sendSuccess(callback ?: "", "success")
    }

    fun setNavigationBarColor(data: Any, callback: String?) {
        // frontColor is limited to black or white: only exactly #000000 stays black, anything
        // else, e.g. #333333 or empty, becomes #ffffff. Without a backgroundColor nothing changes,
        // yet the reply is success.
        val obj = getJsonObject(data)
        val bgColor = getString(obj, "backgroundColor")
        val requestedFrontColor = getString(obj, "frontColor")
        val frontColor = if (requestedFrontColor == "#000000") "#000000" else "#ffffff"
        if (bgColor != "") {
            val opt = SetNavigationBarColorOptions(frontColor = frontColor, backgroundColor = bgColor)
            setNavigationBarColor(opt)
            `$emit`("webviewNavBarColorUpdate", _uO(
                "backgroundColor" to bgColor,
                "frontColor" to frontColor
            ))
        }
        sendSuccess(callback ?: "", "success")
    }

    fun hideHeader(data: Any, callback: String?) {
        // A missing hide shows the header again; the event carries 1 or 0 as text.
        headerHidden = getBoolean(getJsonObject(data), "hide", false)
        `$emit`("headerHiddenChange", if (headerHidden) "1" else "0")
        sendSuccess(callback ?: "", "success")
    }

    fun closePage(data: Any, callback: String?) {
        // Success is sent after navigateBack is requested, without waiting for its outcome.
        navigateBack(null)
        sendSuccess(callback ?: "", "success")
    }

    fun switchTab(data: Any, callback: String?) {
        val cb = callback ?: ""
        // Relaunches to the index page, closing all open pages, whatever the payload holds.
        reLaunch(ReLaunchOptions(
            url = "/pages/index/index",
            success = fun(_res) {
                sendSuccess(cb, "切换成功")
            },
            fail = fun(err) {
                sendCallback(cb, CallbackData(code = 202, msg = "切换失败: " + err.errMsg, data = ""))
            }
        ))
    }

    // ========== 超时管理 ==========

    private fun startLoadingTimer(timeout: Number = 10000) {
        // Replaces any earlier loading timer; when it fires it only hides the loading indicator.
        clearLoadingTimer()
        loadingTimer = setTimeout(fun() {
            hideLoading(null)
            loadingTimer = null
        }, timeout)
    }

    private fun clearLoadingTimer() {
        if (loadingTimer != null) {
            clearTimeout(loadingTimer!!)
            loadingTimer = null
        }
    }

    /**
     * Starts a new generation, clears the previous timeout and returns the generation, so only the
     * latest async call can still reply. Example: login runs with gen 3, then a payment starts gen
     * 4; the login result calls finishCallback(3), finds 4 and is dropped. If the timeout fires
     * while its gen is still current, it bumps the counter, hides loading and replies 202, so a
     * late SDK result is dropped too.
     */
    private fun startCallbackTimeout(callbackName: String, timeout: Number = 30000): Number {
        clearCallbackTimeout()
        val gen = callbackGen + 1
        callbackGen = gen
        callbackTimer = setTimeout(fun() {
            callbackTimer = null
            if (callbackGen == gen) {
                callbackGen += 1
                hideLoading(null)
                sendCallback(callbackName, CallbackData(code = 202, msg = "操作超时，请重试", data = ""))
            }
        }, timeout)
        return gen
    }

    /**
     * True only for the current generation; it then bumps the counter and clears the timeout, so a
     * second result for the same call, or its timeout, sends nothing.
     */
    private fun finishCallback(gen: Number): Boolean {
        if (callbackGen != gen) {
            return false
        }
        callbackGen += 1
        clearCallbackTimeout()
        return true
    }

    /**
     * Makes any in-flight result stale without replying to the page.
     */
    private fun invalidateCallback() {
        callbackGen += 1
        clearCallbackTimeout()
    }

    private fun clearCallbackTimeout() {
        if (callbackTimer != null) {
            clearTimeout(callbackTimer!!)
            callbackTimer = null
        }
    }

    // ========== 隐私 / 灰度 / 应用控制 ==========

    fun revokePrivacy(data: Any, callback: String?) {
        // Only removes the stored agreement flag; nothing else is reset here.
        val cb = callback ?: ""
        removeStorageSync("privacy_policy_agreed")
        sendSuccess(cb, "privacy_revoked")
    }

    /**
     * A present enable key stores the preference in both global data and storage; a missing key
     * clears both so the default applies. applyGrayFilter runs after either change. Example:
     * {enable:'1'} turns it on, and {} clears it.
     */
    fun setEbookMode(data: Any, callback: String?) {
        val cb = callback ?: ""
        val obj = getJsonObject(data)
        val gData = getGlobalData()
        val rawEnable = if (obj != null) obj.get("enable") else null
        if (rawEnable != null) {
            val enable = getBoolean(obj, "enable", false)
            gData?.set("userGrayPreference", enable)
            setStorageSync("userGrayPreference", enable)
            applyGrayFilter()
            sendSuccess(cb, if (enable) "ebook_mode_on" else "ebook_mode_off")
            return
        }
        gData?.set("userGrayPreference", null)
        removeStorageSync("userGrayPreference")
        applyGrayFilter()
        sendSuccess(cb, "ebook_mode_default")
    }

    /**
     * Keys get the h5_ prefix, e.g. token is stored as h5_token, so these three actions only reach
     * prefixed keys. A null or missing value is refused with 201.
     */
    fun setStorage(data: Any, callback: String?) {
        val cb = callback ?: ""
        val obj = getJsonObject(data)
        val key = getString(obj, "key")
        if (key == "") {
            sendCallback(cb, CallbackData(code = 201, msg = "缺少存储key", data = ""))
            return
        }
        val value = obj?.get("value")
        if (value == null) {
            sendCallback(cb, CallbackData(code = 201, msg = "缺少存储value", data = ""))
            return
        }
        setStorageSync("h5_" + key, value)
        sendSuccess(cb, "success")
    }

    /**
     * Returns the value as text, or empty when missing, so an absent key and an empty string look
     * the same to the page.
     */
    fun getStorage(data: Any, callback: String?) {
        val cb = callback ?: ""
        val key = getString(getJsonObject(data), "key")
        if (key == "") {
            sendCallback(cb, CallbackData(code = 201, msg = "缺少存储key", data = ""))
            return
        }
        val result = getStorageSync("h5_" + key)
        sendSuccess(cb, "success", if (result != null) "" + result else "")
    }

    fun removeStorage(data: Any, callback: String?) {
        val cb = callback ?: ""
        val key = getString(getJsonObject(data), "key")
        if (key == "") {
            sendCallback(cb, CallbackData(code = 201, msg = "缺少存储key", data = ""))
            return
        }
        removeStorageSync("h5_" + key)
        sendSuccess(cb, "success")
    }

    /**
     * Replies first, then sends the task to the background; the process keeps running.
     */
    fun closeApp(data: Any, callback: String?) {
        sendSuccess(callback ?: "", "closing")
        UTSAndroid.getUniActivity()?.moveTaskToBack(true)
    }

    /**
     * Cancel also replies 200 with a different message, so the page must tell the outcomes apart
     * by msg.
     */
    fun confirmExit(data: Any, callback: String?) {
        val cb = callback ?: ""
        showModal(ShowModalOptions(
            title = "提示",
            content = "是否退出应用？",
            cancelText = "取消",
            confirmText = "退出",
            success = fun(res) {
                if (res.confirm) {
                    sendSuccess(cb, "exiting")
                    UTSAndroid.getUniActivity()?.moveTaskToBack(true)
                } else {
                    sendCallback(cb, CallbackData(code = 200, msg = "取消退出", data = ""))
                }
            }
        ))
    }

    /**
     * The reply goes out first because the activity finishes right after; CLEAR_TOP and NEW_TASK
     * start a fresh launch activity, then finishAffinity closes the current task's activities.
     * Without an activity or launch intent nothing restarts, though success was already sent.
     */
    fun restartApp(data: Any, callback: String?) {
        sendSuccess(callback ?: "", "restarting")
        val activity = UTSAndroid.getUniActivity() ?: return
        val pm = activity.packageManager
        val intent = pm.getLaunchIntentForPackage(activity.packageName)
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            activity.finishAffinity()
        }
    }
}
