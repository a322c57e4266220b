/*
 * Wraps a web-view in a Vue component that loads the url prop behind a loading overlay and swaps
 * in an error view with a retry button when loading fails. A chain of timers drives recovery: a
 * watchdog forces refreshes when no loading event arrives, onError schedules cache-busted
 * automatic retries, and after onLoad a JavaScript probe checks that the page body is non-empty.
 * Every load passes through loadOnMainThread and syncWebViewUrl, which reset the flags and timers
 * these callbacks share before setting the src. A WebviewBridge, stored in global data, relays
 * page messages and TTS events, and asks the component to play a playlist in a native fullscreen
 * video whose final position and index go back through the bridge. Unmount cancels the timers and
 * removes the bridge from global data.
 */
package uni.UNICB181AB

import android.os.Handler
import android.os.Looper
import io.dcloud.uniapp.extapi.createVideoContext
import io.dcloud.uniapp.extapi.getElementById
import io.dcloud.uniapp.extapi.getSystemInfoSync
import io.dcloud.uniapp.framework.getCurrentPages
import io.dcloud.uniapp.vue.*
import io.dcloud.uniapp.vue.shared.*
import io.dcloud.uts.*
import io.dcloud.uts.Map
import uts.sdk.modules.DCloudUniVideo.RequestFullScreenOptions
import uts.sdk.modules.DCloudUniVideo.UniVideoControlsToggleEvent
import uts.sdk.modules.DCloudUniVideo.UniVideoFullScreenChangeEvent
import uts.sdk.modules.DCloudUniVideo.UniVideoTimeUpdateEvent
import uts.sdk.modules.DCloudUniVideo.VideoContext
import uts.sdk.modules.DCloudUniWebView.UniWebViewElement
import uts.sdk.modules.DCloudUniWebView.UniWebViewErrorEvent
import uts.sdk.modules.DCloudUniWebView.UniWebViewLoadEvent
import uts.sdk.modules.DCloudUniWebView.UniWebViewLoadingEvent
import uts.sdk.modules.DCloudUniWebView.UniWebViewMessageEvent

/**
 * The three props are read by delegation to $props; all state and behaviour live in closures built
 * by the companion's setup.
 */
open class GenComponentsWebviewShellWebviewShell : VueComponent {
    constructor(__ins: ComponentInternalInstance) : super(__ins)
    /**
     * Address to load; setup copies it into localUrl at mount and watches it for later changes.
     */
    open var url: String by `$props`
    /**
     * When true, mount measures the status bar and calls setStatusBarLight, and render adds a
     * spacer view of that height above the web view.
     */
    open var showStatusBarSpacer: Boolean by `$props`
    /**
     * Passed unchanged to the web view's ios-allows-inline-media-playback attribute; the props
     * table gives it a default of true.
     */
    open var allowInlineMediaPlayback: Boolean by `$props`

    companion object {
        /**
         * Creates the reactive state, timers and handlers as locals captured by closures, so each
         * mounted instance has its own copies, and returns the render function.
         */
        var setup: (props: GenComponentsWebviewShellWebviewShell) -> Any? = fun(props: GenComponentsWebviewShellWebviewShell): Any? {
            val instance = getCurrentInstance()!!
            // The render function reads showStatusBarSpacer and allowInlineMediaPlayback through
            // this proxy.
            val shell = instance.proxy as GenComponentsWebviewShellWebviewShell
            instance.renderCache
            // webviewUrl is the src bound to the web view and may carry a _cb parameter; localUrl
            // keeps the plain prop value that every retry is rebuilt from.
            val webviewUrl = ref("")
            val localUrl = ref("")
            val error = ref(false)
            // Starts true so the overlay covers the web view before the first load; render shows
            // the overlay only while loading is true and error is false.
            val loading = ref(true)

            // 加载提示文案（随机附带一条小贴士）
            val buildLoadingText = fun(): String {
                val list = getLoadingTips()
                // With no tips the text is only the plain loading message.
                if (numberEquals(list.length, 0)) {
                    return "加载中..."
                }
                // The index is Math.floor(Math.random() * length), so with 3 tips a random value
                // of 0.7 gives floor(2.1) = 2, and the result always lies between 0 and length -
                // 1.
                return "加载中...\n【小贴士】" + list[Math.floor(Math.random() * list.length)]
            }
            val loadingText = ref(buildLoadingText())
            // Called only by retryWebview, so each manual retry shows a freshly chosen tip.
            val pickLoadingTip = fun() {
                loadingText.value = buildLoadingText()
            }
            val statusBarHeight = ref<Number>(0)
            val webviewRef = ref<Any?>(null)
            // The millisecond timestamp makes the id differ between shells created at different
            // times, which getElementById relies on.
            val webviewId = "webview-shell-" + Date.now().toString(10)
            val webviewBridge = WebviewBridge()
            // 视频全屏播放状态
            val showFullscreenVideo = ref(false)
            val fullscreenVideoUrl = ref("")
            // fullscreenInitialTime feeds the player's initial-time when it mounts fresh;
            // fullscreenCurrentTime follows playback and is what gets reported when fullscreen
            // ends.
            val fullscreenInitialTime = ref<Number>(0)
            val fullscreenCurrentTime = ref<Number>(0)
            val videoCtxFullscreen = ref<VideoContext?>(null)
            // 用于强制 video 组件重新挂载
            val videoKey = ref<Number>(0)
            val fullscreenPlaylist = ref<UTSArray<FullscreenVideoItem>>(UTSArray())
            val fullscreenIndex = ref<Number>(0)
            // Starts at 1.0 and is reset to 1.0 each time a new playlist is entered.
            val fullscreenRate = ref<Number>(1.0)
            // Set only from the player's fullscreenchange and ended events; it gates the overlay
            // buttons.
            val isFullscreen = ref(false)
            val fullscreenShowControls = ref(true)
            val fullscreenTitle = ref("")
            // 倍速选项
            val rateOptions = _uA(0.75, 1.0, 1.25, 1.75, 2.0) as UTSArray<Number>
            // 注册全局桥接对象 + TTS 回调
            getGlobalData()?.set("webviewBridge", webviewBridge)
            // Each of the four TTS callbacks forwards to the bridge: ready, failure with a
            // message, clearing a pending callback, and item change with index and id.
            setTtsBridgeCallbacks(fun() { webviewBridge.notifyTtsReady() }, fun(msg: String){ webviewBridge.notifyTtsFailed(msg) }, fun(){ webviewBridge.clearPendingTtsCallback() }, fun(idx: Number, itemId: String) { webviewBridge.notifyTtsItemChanged(idx, itemId) })
            // 自动重试定时器
            var retryTimer: Number? = null
            // 页面加载完成标记
            var contentLoaded = false
            // 延迟显示错误页的定时器
            var errorDisplayTimer: Number? = null
            // 加载遮罩超时
            var loadingTimeoutTimer: Number? = null
            // After 5000 ms the overlay is hidden even without onLoad; the error flag is not
            // touched by this timer.
            val loadingTimeoutMs: Number = 5000
            var autoRetryCount: Number = 0
            // onError retries silently while autoRetryCount is below 2, so the third matching
            // error of one budget leads to the delayed error page.
            val maxAutoRetries: Number = 2
            // Set together with error.value on every failure path; while it is true onLoading
            // ignores events and the load-start watchdog stops.
            var errorShown = false
            // HTML 内容完整性检测
            var contentCheckTimer: Number? = null
            var contentCheckPassed = false
            // Limits content problems to one cache-busted reload; only retryWebview, the url
            // watcher and unmount clear it.
            var contentRetried = false
            val contentCheckDelayMs: Number = 1500
            // The probe runs 1500 ms after onLoad and waits 3000 ms for a reply, so a page that
            // never answers is judged broken about 4500 ms after it loaded.
            val contentCheckTimeoutMs: Number = 3000
            // loading 事件没来就强制刷新，刷新次数用完仍没有则直接显示错误页
            var loadStartTimer: Number? = null
            var loadStartRetryCount: Number = 0
            val loadStartTimeoutMs: Number = 3000
            // With 3000 ms and 2 refreshes, a src that never fires a loading event gets refreshed
            // at 3 s and 6 s and shows the error page at 9 s.
            val maxLoadStartRetries: Number = 2
            // Sets the colour of the web view's progress bar.
            val webviewStyles = _uO("progress" to _uO("color" to "#e42417"))

            /**
             * 添加 `_cb` 时间戳参数来绕过 WebView 缓存，实现强制重新请求
             */
            val buildCacheBustUrl = fun(urlStr: String): String {
                // An empty input stays empty, so an empty localUrl yields an empty src rather than
                // a bare query string.
                if (urlStr == "") return ""
                // Example: "page?x=1" becomes "page?x=1&_cb=<ms>" and "page" becomes
                // "page?_cb=<ms>"; the timestamp makes each call differ from the last.
                val separator = if (urlStr.indexOf("?") >= 0) "&" else "?"
                return urlStr + separator + "_cb=" + Date.now().toString(10)
            }

            // 获取当前 webview 元素引用：优先按 id 查找，找不到再用模板 ref
            val getCurrentWebviewElement = fun(): UniWebViewElement? {
                // The element found by the id bound in render comes first; the template ref is
                // only the fallback.
                val elById = getElementById(webviewId) as UniWebViewElement?
                if (elById != null) return elById
                return webviewRef.value as UniWebViewElement?
            }

            // All the clear helpers null the handle after clearTimeout, and each timer callback
            // nulls its own handle when it fires, so a non-null handle means that timer is still
            // pending.
            val clearErrorDisplayTimer = fun() {
                if (errorDisplayTimer != null) {
                    clearTimeout(errorDisplayTimer!!)
                    errorDisplayTimer = null
                }
            }
            val clearLoadingTimeout = fun() {
                if (loadingTimeoutTimer != null) {
                    clearTimeout(loadingTimeoutTimer!!)
                    loadingTimeoutTimer = null
                }
            }
            // Clearing first keeps at most one overlay timeout pending, so each load restarts the
            // full 5000 ms.
            val startLoadingTimeout = fun() {
                clearLoadingTimeout()
                loadingTimeoutTimer = setTimeout(fun() {
                    loadingTimeoutTimer = null
                    // Only the overlay is hidden; error state and retries are left to the other
                    // timers.
                    if (loading.value) {
                        loading.value = false
                    }
                }, loadingTimeoutMs)
            }
            val clearContentCheckTimer = fun() {
                if (contentCheckTimer != null) {
                    clearTimeout(contentCheckTimer!!)
                    contentCheckTimer = null
                }
            }
            val clearLoadStartTimer = fun() {
                if (loadStartTimer != null) {
                    clearTimeout(loadStartTimer!!)
                    loadStartTimer = null
                }
            }

            // 强制刷新：第一次重试时优先用 webview 实例 reload，否则通过 cache-bust 换新地址
            val forceReloadWebview = fun() {
                // The watchdog increments loadStartRetryCount before calling this, so 1 means the
                // first forced refresh, which tries el.reload(); the second refresh, or a first
                // one with no element or a throwing reload, sets a cache-busted src instead.
                if (numberEquals(loadStartRetryCount, 1)) {
                    val el = getCurrentWebviewElement()
                    if (el != null) {
                        try {
                            el.reload()
                            return
                        } catch (e: Throwable) {
                            // reload 失败时改用 cache-bust
                        }
                    }
                }
                // Writing webviewUrl directly skips syncWebViewUrl, so loadStartRetryCount keeps
                // its value; with an empty localUrl the src is left unchanged.
                if (localUrl.value != "") {
                    webviewUrl.value = buildCacheBustUrl(localUrl.value)
                }
            }

            // A local fun rather than a lambda value, so the timer callback can call it again to
            // arm the next round.
            fun startLoadStartWatchdog() {
                clearLoadStartTimer()
                loadStartTimer = setTimeout(fun() {
                    loadStartTimer = null
                    // A completed load or an error page already shown ends the chain without
                    // refreshing.
                    if (contentLoaded || errorShown) {
                        return
                    }
                    // Trace: count 0 becomes 1 and refreshes, 1 becomes 2 and refreshes, and at 2
                    // the else branch shows the error page.
                    if (loadStartRetryCount < maxLoadStartRetries) {
                        loadStartRetryCount++
                        console.log("[webview] 未收到 loading 事件，强制刷新 " + loadStartRetryCount.toString(10) + "/" + maxLoadStartRetries.toString(10))
                        forceReloadWebview()
                        startLoadStartWatchdog()
                    } else {
                        console.log("[webview] 强制刷新仍无 loading，展示错误页")
                        if (!contentLoaded) {
                            error.value = true
                            errorShown = true
                        }
                    }
                }, loadStartTimeoutMs)
            }

            // Resets per-navigation state for every load, including the automatic retries.
            // autoRetryCount and contentRetried are deliberately not reset here, so the retry
            // budgets survive the reloads they trigger. onLoad clears only autoRetryCount;
            // retryWebview and the url watcher clear both. Resetting them here would let onError
            // retry forever.
            val syncWebViewUrl = fun(value: String) {
                contentLoaded = false
                errorShown = false
                contentCheckPassed = false
                loading.value = true
                error.value = false
                clearErrorDisplayTimer()
                clearContentCheckTimer()
                clearLoadStartTimer()
                // Each new src gets a fresh watchdog budget here; forceReloadWebview avoids this
                // reset by writing webviewUrl directly.
                loadStartRetryCount = 0
                // A pending automatic or manual retry is cancelled because this load replaces it.
                if (retryTimer != null) {
                    clearTimeout(retryTimer!!)
                    retryTimer = null
                }
                // 同步当前 webview 引用给桥接对象
                val el = getCurrentWebviewElement()
                if (el != null) {
                    // When no element is found the bridge keeps whatever reference it had before.
                    webviewBridge.setWebviewRef(el)
                }
                startLoadingTimeout()
                webviewUrl.value = value
                // An empty value still restarts the overlay timeout but arms no watchdog, since no
                // navigation is expected to start.
                if (value != "") {
                    startLoadStartWatchdog()
                }
            }

            // 确保在主线程上加载
            fun loadOnMainThread(value: String) {
                // Off the main thread the call reposts itself to the main looper and returns;
                // syncWebViewUrl is called only from here, so it and its reactive writes run on
                // the main thread.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    Handler(Looper.getMainLooper()).post { loadOnMainThread(value) }
                    return
                }
                syncWebViewUrl(value)
            }

            /**
             * 页面内容加载但检测不完整（白屏/空body），执行一次自动刷新，再失败则显示错误页
             */
            val handleBrokenContent = fun() {
                // Content problems get exactly one cache-busted reload per URL. When the reloaded
                // page is broken too, the error page is shown.
                if (contentRetried) {
                    console.log("[webview] content retry already done, showing error")
                    error.value = true
                    errorShown = true
                    return
                }
                // The flag is set before reloading and syncWebViewUrl does not clear it, so a
                // failed check on the reloaded page takes the branch above.
                contentRetried = true
                console.log("[webview] HTML incomplete, retrying with cache-bust")
                // Passing through loadOnMainThread means this reload also resets
                // contentCheckPassed and restarts the load-start watchdog.
                loadOnMainThread(buildCacheBustUrl(localUrl.value))
            }

            /**
             * 延迟检查 HTML 内容，超时未收到回报则判定为内容异常
             */
            val scheduleContentCheck = fun() {
                // The retried load is probed as well, but only its empty-body answer shows the
                // error page; if it does not answer, it stays. A passed check ends the probing.
                if (contentCheckPassed) {
                    // syncWebViewUrl clears contentCheckPassed, so each load it starts is probed
                    // again; a pass only skips further onLoad events that arrive without a new
                    // sync, such as navigations inside the page.
                    return
                }
                // Clearing first makes repeated onLoad events restart the 1500 ms delay instead of
                // stacking probes.
                clearContentCheckTimer()
                contentCheckTimer = setTimeout(fun() {
                    contentCheckTimer = null
                    val webviewEl = getCurrentWebviewElement()
                    // With no element to run the script in, the content counts as broken.
                    if (webviewEl == null) {
                        handleBrokenContent()
                        return
                    }
                    // The script measures the length of document.body.innerHTML and reads
                    // readyState, then posts both as an __htmlCheck action through uni.postMessage
                    // or UniAppJSBridge.postMessage, whichever exists; exceptions are swallowed,
                    // so a page with neither never replies.
                    webviewEl.evalJS("try{var b=document.body?document.body.innerHTML.length:0;var r=document.readyState;if(typeof uni!==\"undefined\"&&uni.postMessage){uni.postMessage({data:{action:\"__htmlCheck\",bodyLength:b,readyState:r}});}else if(typeof UniAppJSBridge!==\"undefined\"&&UniAppJSBridge.postMessage){UniAppJSBridge.postMessage({data:{action:\"__htmlCheck\",bodyLength:b,readyState:r}});}}catch(e){}")
                    // The same handle now holds the reply timeout; handleHtmlCheckResponse clears
                    // it when the reply arrives.
                    contentCheckTimer = setTimeout(fun() {
                        contentCheckTimer = null
                        // Silence only counts as broken before the single content retry; after
                        // that retry an unanswered probe leaves the page shown.
                        if (!contentCheckPassed && !contentRetried) {
                            console.log("[webview] HTML content check timeout, treating as broken")
                            handleBrokenContent()
                        }
                    }, contentCheckTimeoutMs)
                }, contentCheckDelayMs)
            }

            val handleHtmlCheckResponse = fun(detail: UTSJSONObject) {
                // Cancelling the reply timeout keeps a late timeout from calling
                // handleBrokenContent a second time.
                clearContentCheckTimer()
                val bodyLengthRaw = detail["bodyLength"]
                // A missing bodyLength becomes "0" and a non-numeric one parses to NaN; both count
                // as broken. readyState is sent by the probe but not checked here.
                val bodyLengthStr = if (bodyLengthRaw != null) bodyLengthRaw.toString_number_nullable(10) else ""
                val bodyLength = parseInt(if (bodyLengthStr == "") "0" else bodyLengthStr)
                // Example: a bodyLength of 1234 passes and stops further probing; 0 goes to
                // handleBrokenContent.
                if (bodyLength > 0) {
                    console.log("[webview] HTML content check passed, bodyLength=" + bodyLength.toString(10))
                    contentCheckPassed = true
                    return
                }
                console.log("[webview] HTML content check failed, bodyLength=" + bodyLength.toString(10))
                handleBrokenContent()
            }

            // Page messages arrive here from both the message and onPostMessage events bound in
            // render.
            val onMessage = fun(event: UniWebViewMessageEvent) {
                val payload = event.detail?.data
                // A missing detail or data array is ignored.
                if (payload != null) {
                    var i: Number = 0
                    // The first __htmlCheck item found is handled and the method returns, so the
                    // rest of that batch is not forwarded to the bridge.
                    while (i < payload.length) {
                        val item = payload[i]
                        if (item != null) {
                            var action = ""
                            if (item["action"] != null) {
                                // A missing action leaves the empty string, which matches no
                                // action.
                                action = item["action"].toString_number_nullable(10)
                            }
                            if (action == "__htmlCheck") {
                                handleHtmlCheckResponse(item)
                                return
                            }
                        }
                        i++
                    }
                    // 其他常规消息在主线程透传给桥接对象
                    Handler(Looper.getMainLooper()).post { webviewBridge.handleMessage(payload) }
                }
            }

            val onError = fun(errorEvent: UniWebViewErrorEvent) {
                val err = errorEvent.detail
                // fullUrl is used when it is non-empty, otherwise src.
                val errUrl = if (err.fullUrl != "") err.fullUrl else err.src
                console.error("[webview] error:", errUrl, err.errMsg ?: "")
                // Once onLoad has fired for the current load, errors are only logged.
                if (contentLoaded) {
                    return
                }
                // 只处理当前地址的 error
                val refUrl = webviewUrl.value
                // An error passes when either URL is empty or both match exactly; after a retry
                // webviewUrl is "page?_cb=<ms>", so only errors reporting that exact string or an
                // empty URL go on.
                if (!(errUrl == "" || refUrl == "" || errUrl == refUrl)) {
                    return
                }
                // An error while a retry is pending belongs to the load that retry replaces.
                if (retryTimer != null) {
                    return
                }
                // 自动重试：未达上限时静默刷新，不显示 error
                if (autoRetryCount < maxAutoRetries) {
                    // Retries start 500 ms later and load a cache-busted localUrl; onLoad,
                    // retryWebview and the url watcher reset this count.
                    autoRetryCount++
                    console.log("[webview] 自动重试 " + autoRetryCount.toString(10) + "/" + maxAutoRetries.toString(10))
                    clearErrorDisplayTimer()
                    retryTimer = setTimeout(fun() {
                        retryTimer = null
                        loadOnMainThread(buildCacheBustUrl(localUrl.value))
                    }, 500)
                    return
                }
                // 重试用完，延迟显示 error（给可能的后续成功事件留时间）
                clearErrorDisplayTimer()
                // During this 2000 ms grace an onLoad or onLoading clears the timer, and the
                // callback checks contentLoaded again before showing the error.
                errorDisplayTimer = setTimeout(fun() {
                    errorDisplayTimer = null
                    if (!contentLoaded) {
                        error.value = true
                        errorShown = true
                    }
                }, 2000)
            }
            val onLoading = fun(event: UniWebViewLoadingEvent) {
                // After the error page is shown, loading events are ignored so a late navigation
                // cannot hide it; retryWebview clears errorShown first.
                if (errorShown) return
                // A loading event shows the navigation started, so the load-start watchdog stops
                // here.
                clearLoadStartTimer()
                // 用 loading 事件更新当前页面 URL
                val loadUrl = event.detail?.url ?: ""
                if (loadUrl != "") {
                    webviewBridge.setCurrentUrl(loadUrl)
                }
                // A loading event also cancels the pending delayed error display scheduled by
                // onError.
                clearErrorDisplayTimer()
                if (error.value) {
                    error.value = false
                }
            }
            val onLoad = fun(e: UniWebViewLoadEvent) {
                contentLoaded = true
                // Only the network retry budget resets; contentRetried stays set, so a broken
                // reloaded page still ends at the error page.
                autoRetryCount = 0
                clearLoadStartTimer()
                clearErrorDisplayTimer()
                clearLoadingTimeout()
                // A retry still pending is cancelled because the page has now loaded.
                if (retryTimer != null) {
                    clearTimeout(retryTimer!!)
                    retryTimer = null
                }
                if (error.value) {
                    error.value = false
                }
                val loadedUrl = e.detail?.url ?: ""
                val pages = getCurrentPages()
                // Counts stack pages whose route is one of the two listed routes; the count is
                // only written to the log.
                var activeCount: Number = 0
                var i: Number = 0
                while (i < pages.length) {
                    val route = pages[i].route
                    if (route == "pages/arcweb/arcweb" || route == "pages/index/index") {
                        activeCount++
                    }
                    i++
                }
                console.log("[webview-shell] onLoad url=" + loadedUrl + " 活动webview数量=" + activeCount.toString(10) + " 页面栈深度=" + pages.length.toString(10))
                if (loadedUrl != "") {
                    webviewBridge.setCurrentUrl(loadedUrl)
                }
                // The overlay is hidden here directly, since the overlay timeout was cancelled
                // above.
                loading.value = false
                // Emits the one declared event, load, to the parent after every completed load.
                instance.emit("load")
                // Each completed load is probed for an empty body unless a probe already passed.
                scheduleContentCheck()
            }
            // Bound to the retry button; unlike the automatic paths it resets all budgets,
            // including contentRetried, autoRetryCount and the watchdog count, and picks a new
            // tip.
            val retryWebview = fun() {
                error.value = false
                errorShown = false
                contentCheckPassed = false
                contentRetried = false
                clearContentCheckTimer()
                clearLoadStartTimer()
                loadStartRetryCount = 0
                pickLoadingTip()
                loading.value = true
                // 先清空 src，保证随后设置的地址能触发新的导航
                webviewUrl.value = ""
                contentLoaded = false
                autoRetryCount = 0
                clearErrorDisplayTimer()
                clearLoadingTimeout()
                startLoadingTimeout()
                if (retryTimer != null) {
                    clearTimeout(retryTimer!!)
                    retryTimer = null
                }
                // The cache-busted URL is loaded 100 ms after the empty src; syncWebViewUrl then
                // restarts the overlay timeout and watchdog.
                retryTimer = setTimeout(fun() {
                    retryTimer = null
                    loadOnMainThread(buildCacheBustUrl(localUrl.value))
                }, 100)
            }
            // Shows the item at index in the current playlist; an index outside the playlist or an
            // item with an empty URL is logged and changes no state.
            val playFullscreenItem = fun(index: Number) {
                val items = fullscreenPlaylist.value
                if (index < 0 || index >= items.length) {
                    console.log("[fullscreen] playFullscreenItem invalid index=" + index.toString(10))
                    return
                }
                val item = items[index]
                if (item.url == "") {
                    console.log("[fullscreen] playFullscreenItem url empty")
                    return
                }
                fullscreenIndex.value = index
                fullscreenTitle.value = item.title
                // Seeding the position with the item's start time means an exit before any
                // timeupdate reports that start time.
                fullscreenCurrentTime.value = item.currentTime
                // 已在全屏中：只切换视频源
                if (showFullscreenVideo.value) {
                    console.log("[fullscreen] switch source url=" + item.url + " currentTime=" + item.currentTime.toString(10))
                    fullscreenVideoUrl.value = item.url
                    // The old context is dropped during the switch; a new one is created 200 ms
                    // after the next render.
                    videoCtxFullscreen.value = null
                    nextTick(fun() {
                        setTimeout(fun() {
                            val ctx = createVideoContext("fullscreenVideo", null)
                            if (ctx != null) {
                                videoCtxFullscreen.value = ctx
                                // initial-time is not updated on this path, so a positive start
                                // time is applied with seek, and a rate other than 1.0 is set
                                // again.
                                if (item.currentTime > 0) {
                                    ctx.seek(item.currentTime)
                                }
                                ctx.play()
                                if (!numberEquals(fullscreenRate.value, 1.0)) {
                                    ctx.playbackRate(fullscreenRate.value)
                                }
                            }
                        }, 200)
                    })
                    return
                }
                fullscreenVideoUrl.value = item.url
                fullscreenInitialTime.value = item.currentTime
                videoCtxFullscreen.value = null
                // The new key together with showFullscreenVideo makes render create a fresh player
                // with this item's src and initial-time.
                videoKey.value = videoKey.value + 1
                showFullscreenVideo.value = true
                console.log("[fullscreen] v-if=true, url=" + item.url + " currentTime=" + item.currentTime.toString(10) + " key=" + videoKey.value.toString(10))
                // Waits for the render plus 200 ms before looking the player up by id; if no
                // context is found one more attempt runs 300 ms later, and if that also fails
                // nothing further happens.
                nextTick(fun() {
                    setTimeout(fun() {
                        val ctx = createVideoContext("fullscreenVideo", null)
                        console.log("[fullscreen] createVideoContext ctx=" + (if (ctx != null) "not null" else "null"))
                        if (ctx != null) {
                            videoCtxFullscreen.value = ctx
                            console.log("[fullscreen] calling requestFullScreen")
                            // Requests fullscreen with 90, the same value as the player's
                            // direction attribute in render.
                            ctx.requestFullScreen(RequestFullScreenOptions(90))
                        } else {
                            setTimeout(fun() {
                                val ctx2 = createVideoContext("fullscreenVideo", null)
                                if (ctx2 != null) {
                                    videoCtxFullscreen.value = ctx2
                                    ctx2.requestFullScreen(RequestFullScreenOptions(90))
                                }
                            }, 300)
                        }
                    }, 200)
                })
            }
            // Called through the bridge's enter callback. An empty playlist is ignored; an
            // out-of-range index falls back to 0, so index 5 with 3 items plays item 0.
            val handleEnterFullscreenVideo = fun(items: UTSArray<FullscreenVideoItem>, index: Number) {
                console.log("[fullscreen] handleEnterFullscreenVideo called, playlistLen=" + items.length.toString(10) + " index=" + index.toString(10))
                if (numberEquals(items.length, 0)) {
                    console.log("[fullscreen] playlist is empty")
                    return
                }
                // Stops whatever the previous context is playing before the playlist is replaced.
                videoCtxFullscreen.value?.stop()
                fullscreenPlaylist.value = items
                val safeIndex: Number = if (index < 0 || index >= items.length) 0 else index
                fullscreenRate.value = 1.0
                playFullscreenItem(safeIndex)
            }
            val handleExitFullscreenVideo = fun() {
                console.log("[fullscreen] handleExitFullscreenVideo called")
                // Only asks the player to leave fullscreen; teardown happens in
                // onFullscreenVideoChange when the player reports fullScreen false.
                videoCtxFullscreen.value?.exitFullScreen()
            }
            val onFullscreenVideoChange = fun(e: UniVideoFullScreenChangeEvent) {
                val detail = e.detail
                console.log("[fullscreen] onFullscreenVideoChange fullScreen=" + detail.fullScreen)
                // On entry controls are shown, playback starts with the chosen rate, and the
                // page's inline video is paused through the bridge.
                if (detail.fullScreen) {
                    isFullscreen.value = true
                    fullscreenShowControls.value = true
                    val ctx = videoCtxFullscreen.value
                    if (ctx != null) {
                        console.log("[fullscreen] calling play() src=" + fullscreenVideoUrl.value)
                        ctx.play()
                        if (!numberEquals(fullscreenRate.value, 1.0)) {
                            ctx.playbackRate(fullscreenRate.value)
                        }
                    }
                    webviewBridge.pauseH5InlineVideo()
                    return
                }
                // On leaving, the player stops, the last position and index are reported to the
                // page, and the player is removed 300 ms later.
                isFullscreen.value = false
                val ctx = videoCtxFullscreen.value
                if (ctx != null) {
                    console.log("[fullscreen] calling stop()")
                    ctx.stop()
                }
                // Read before the context is cleared; the position is the last timeupdate value or
                // the item's start time.
                val finalTime = fullscreenCurrentTime.value
                val finalIndex = fullscreenIndex.value
                videoCtxFullscreen.value = null
                webviewBridge.pauseH5InlineVideo()
                webviewBridge.notifyFullscreenExit(finalTime, finalIndex)
                setTimeout(fun() {
                    fullscreenVideoUrl.value = ""
                    showFullscreenVideo.value = false
                }, 300)
            }
            val onFullscreenVideoTimeUpdate = fun(e: UniVideoTimeUpdateEvent) {
                // Keeps the latest position for the exit report and for the ended handler.
                fullscreenCurrentTime.value = e.detail.currentTime
            }
            val onFullscreenControlsToggle = fun(e: UniVideoControlsToggleEvent) {
                // A missing detail counts as hidden, which hides the overlay buttons.
                val show = e.detail?.show ?: false
                console.log("[fullscreen] onFullscreenControlsToggle show=" + show)
                fullscreenShowControls.value = show
            }
            // 循环切换到下一个倍速
            val onFullscreenRateTap = fun() {
                // Finds the current rate with a 0.001 tolerance; a rate not in the list leaves
                // currIdx at 0, so the tap moves to 1.0.
                var currIdx: Number = 0
                var i: Number = 0
                while (i < rateOptions.length) {
                    if (Math.abs(rateOptions[i] - fullscreenRate.value) < 0.001) {
                        currIdx = i
                        break
                    }
                    i++
                }
                // Example: at 1.25 (index 2) the next rate is 1.75; at 2.0 (index 4), (4 + 1) % 5
                // = 0 gives 0.75.
                fullscreenRate.value = rateOptions[(currIdx + 1) % rateOptions.length]
                console.log("[fullscreen] rate tap -> " + fullscreenRate.value.toString(10))
                // Without a context the rate is still stored, and it is applied when playback
                // starts in onFullscreenVideoChange or after a source switch.
                videoCtxFullscreen.value?.playbackRate(fullscreenRate.value)
            }
            val fullscreenRateText = fun(): String {
                // Renders the rate with an x suffix, for example "1.25x".
                return fullscreenRate.value.toString(10) + "x"
            }
            // Prev and next wrap around: prev from index 0 goes to the last item and next from the
            // last goes to 0. With one item or fewer they do nothing, matching the buttons that
            // render only for longer playlists.
            val playFullscreenPrev = fun() {
                val items = fullscreenPlaylist.value
                if (items.length <= 1) return
                var targetIdx = fullscreenIndex.value - 1
                if (targetIdx < 0) targetIdx = items.length - 1
                console.log("[fullscreen] prev -> " + targetIdx.toString(10))
                playFullscreenItem(targetIdx)
            }
            val playFullscreenNext = fun() {
                val items = fullscreenPlaylist.value
                if (items.length <= 1) return
                var targetIdx: Number = fullscreenIndex.value + 1
                if (targetIdx >= items.length) targetIdx = 0
                console.log("[fullscreen] next -> " + targetIdx.toString(10))
                playFullscreenItem(targetIdx)
            }
            // Unlike the buttons, reaching the end does not wrap: after the last item the session
            // ends.
            val onFullscreenVideoEnded = fun() {
                console.log("[fullscreen] onFullscreenVideoEnded called, index=" + fullscreenIndex.value.toString(10))
                val items = fullscreenPlaylist.value
                val nextIdx = fullscreenIndex.value + 1
                if (items.length > 1 && nextIdx < items.length) {
                    console.log("[fullscreen] auto play next -> " + nextIdx.toString(10))
                    playFullscreenItem(nextIdx)
                    return
                }
                // Teardown reports the position and index like an exit, but clears the URL at once
                // and hides the player after 500 ms.
                videoCtxFullscreen.value?.stop()
                val finalTime = fullscreenCurrentTime.value
                val finalIndex = fullscreenIndex.value
                fullscreenVideoUrl.value = ""
                videoCtxFullscreen.value = null
                webviewBridge.pauseH5InlineVideo()
                webviewBridge.notifyFullscreenExit(finalTime, finalIndex)
                setTimeout(fun() {
                    showFullscreenVideo.value = false
                    isFullscreen.value = false
                }, 500)
            }
            // src is cleared, then the prop loads through the normal path; the bridge is stored in
            // global data again and given the fullscreen enter and exit callbacks.
            onMounted(fun() {
                webviewUrl.value = ""
                localUrl.value = props.url
                if (props.showStatusBarSpacer) {
                    val sysInfo = getSystemInfoSync()
                    // statusBarHeight becomes 0 when system info gives none.
                    statusBarHeight.value = sysInfo.statusBarHeight ?: 0
                    setStatusBarLight()
                }
                webviewBridge.setOptions(_uO())
                loadOnMainThread(props.url)
                getGlobalData()?.set("webviewBridge", webviewBridge)
                webviewBridge.setEnterFullscreenVideoCallback(fun(items: UTSArray<FullscreenVideoItem>, index: Number) {
                    handleEnterFullscreenVideo(items, index)
                })
                webviewBridge.setExitFullscreenVideoCallback(fun() {
                    handleExitFullscreenVideo()
                })
            })
            // A new url prop resets the retry and content budgets and cancels a pending retry and
            // probe before loading; syncWebViewUrl resets the watchdog count.
            watch(fun(): String { return props.url }, fun(newUrl: String) {
                localUrl.value = newUrl
                autoRetryCount = 0
                errorShown = false
                contentCheckPassed = false
                contentRetried = false
                clearContentCheckTimer()
                if (retryTimer != null) {
                    clearTimeout(retryTimer!!)
                    retryTimer = null
                }
                loadOnMainThread(newUrl)
            })
            // Cancels all five timer handles so none fires after unmount, and empties the
            // fullscreen state.
            onUnmounted(fun() {
                if (retryTimer != null) {
                    clearTimeout(retryTimer!!)
                    retryTimer = null
                }
                clearErrorDisplayTimer()
                clearLoadingTimeout()
                clearContentCheckTimer()
                clearLoadStartTimer()
                showFullscreenVideo.value = false
                videoCtxFullscreen.value = null
                isFullscreen.value = false
                fullscreenPlaylist.value = UTSArray()
                val globalData = getGlobalData()
                // The global entry is cleared only while it still holds this instance's bridge, so
                // a bridge stored by another shell is left in place.
                if (globalData != null && globalData.get("webviewBridge") == webviewBridge) {
                    globalData.set("webviewBridge", null)
                }
                webviewBridge.reset()
                localUrl.value = ""
                contentLoaded = false
                loading.value = false
                webviewRef.value = null
                error.value = false
                errorShown = false
                contentCheckPassed = false
                contentRetried = false
            })
            // Renders a column of the optional spacer, the error view, the web view, the loading
            // overlay and the fullscreen player; the web view stays in the tree while the error
            // view shows, and the overlay and player are absolutely positioned over it.
            return fun(): Any? {
                val _component_web_view = resolveComponent("web-view")
                val _component_video = resolveComponent("video")
                return _cE("view", _uM("class" to "webview-shell"), _uA(
                    if (isTrue(shell.showStatusBarSpacer)) {
                        // Patch flag 4 marks the style as the only dynamic part.
                        _cE("view", _uM("key" to 0, "class" to "status-bar-spacer", "style" to _nS(_uM("height" to (statusBarHeight.value + "px")))), null, 4)
                    } else {
                        _cC("v-if", true)
                    },
                    if (isTrue(error.value)) {
                        // The retry button calls retryWebview, which clears the error and reloads.
                        _cE("view", _uM("key" to 1, "class" to "error-view"), _uA(
                            _cE("text", _uM("class" to "grace-icons", "style" to _nS(_uM("font-size" to "80rpx", "color" to "#999", "margin-bottom" to "20rpx"))), "\ue601", 4),
                            _cE("text", _uM("class" to "error-text-primary"), "网络不可用"),
                            _cE("text", _uM("class" to "error-text-secondary"), "请检查网络连接后重试"),
                            _cE("view", _uM("class" to "error-retry-btn", "onClick" to retryWebview), _uA(
                                _cE("text", _uM("class" to "retry-btn-text"), "重新加载")
                            ))
                        ))
                    } else {
                        _cC("v-if", true)
                    },
                    _cV(_component_web_view, _uM("id" to webviewId, "ref_key" to "webviewRef", "ref" to webviewRef, "src" to webviewUrl.value, "webview-styles" to webviewStyles, "update-title" to true, "ios-allows-inline-media-playback" to shell.allowInlineMediaPlayback, "style" to _nS(_uM("flex" to "1")), "onMessage" to onMessage, "onOnPostMessage" to onMessage, "onLoading" to onLoading, "onLoad" to onLoad, "onError" to onError), null, 8, _uA(
                        "src",
                        "ios-allows-inline-media-playback",
                        "style"
                    )),
                    if (isTrue(loading.value && !error.value)) {
                        // Shown while loading and not in error; its text comes from loadingText,
                        // which retryWebview replaces.
                        _cE("view", _uM("key" to 2, "class" to "loading-overlay"), _uA(
                            _cE("text", _uM("class" to "loading-text"), _tD(loadingText.value), 1)
                        ))
                    } else {
                        _cC("v-if", true)
                    },
                    if (isTrue(showFullscreenVideo.value)) {
                        // Keyed by videoKey so each fresh entry mounts a new player; its ended,
                        // fullscreenchange, timeupdate and controlstoggle events drive the
                        // handlers above.
                        _cV(_component_video, _uM("key" to videoKey.value, "id" to "fullscreenVideo", "class" to "fullscreen-video", "src" to fullscreenVideoUrl.value, "initial-time" to fullscreenInitialTime.value, "direction" to 90, "object-fit" to "contain", "controls" to true, "autoplay" to true, "loop" to false, "title" to fullscreenTitle.value, "onEnded" to onFullscreenVideoEnded, "onFullscreenchange" to onFullscreenVideoChange, "onTimeupdate" to onFullscreenVideoTimeUpdate, "onControlstoggle" to onFullscreenControlsToggle), _uM("default" to withSlotCtx(fun(): UTSArray<Any> {
                            return _uA(
                                if (isTrue(isFullscreen.value && fullscreenShowControls.value && fullscreenPlaylist.value.length > 1)) {
                                    // Overlay buttons render only while the player is in
                                    // fullscreen with controls visible, and prev and next also
                                    // need more than one item; the stop modifier keeps taps from
                                    // propagating to the player.
                                    _cE("view", _uM("key" to 0, "class" to "fs-btn fs-btn-prev", "onClick" to withModifiers(playFullscreenPrev, _uA("stop"))), _uA(
                                        _cE("text", _uM("class" to "fs-btn-text"), "上一集")
                                    ))
                                } else {
                                    _cC("v-if", true)
                                },
                                if (isTrue(isFullscreen.value && fullscreenShowControls.value)) {
                                    _cE("view", _uM("key" to 1, "class" to "fs-btn fs-btn-rate", "onClick" to withModifiers(onFullscreenRateTap, _uA("stop"))), _uA(
                                        _cE("text", _uM("class" to "fs-btn-text"), _tD(fullscreenRateText()), 1)
                                    ))
                                } else {
                                    _cC("v-if", true)
                                },
                                if (isTrue(isFullscreen.value && fullscreenShowControls.value && fullscreenPlaylist.value.length > 1)) {
                                    _cE("view", _uM("key" to 2, "class" to "fs-btn fs-btn-next", "onClick" to withModifiers(playFullscreenNext, _uA("stop"))), _uA(
                                        _cE("text", _uM("class" to "fs-btn-text"), "下一集")
                                    ))
                                } else {
                                    _cC("v-if", true)
                                },
                                if (isTrue(isFullscreen.value && fullscreenShowControls.value)) {
                                    // Exit only requests leaving fullscreen; cleanup follows in
                                    // onFullscreenVideoChange.
                                    _cE("view", _uM("key" to 3, "class" to "fs-btn fs-btn-exit", "onClick" to withModifiers(handleExitFullscreenVideo, _uA("stop"))), _uA(
                                        _cE("text", _uM("class" to "fs-btn-text"), "退出")
                                    ))
                                } else {
                                    _cC("v-if", true)
                                }
                            )
                        }), "_" to 1), 8, _uA(
                            "src",
                            "initial-time",
                            "title"
                        ))
                    } else {
                        _cC("v-if", true)
                    }
                ))
            }
        }
        /**
         * Built once, on first access, from styles0.
         */
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            _nCS(_uA(
                styles0
            ))
        }
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                // The overlay buttons share one right offset of 16 and stack by bottom offset:
                // prev at 200, next at 140, rate at 80 and exit at 20.
                return _uM("webview-shell" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "display" to "flex", "flexDirection" to "column", "position" to "relative")), "loading-overlay" to _pS(_uM("position" to "absolute", "top" to 0, "left" to 0, "right" to 0, "bottom" to 0, "display" to "flex", "flexDirection" to "column", "justifyContent" to "center", "alignItems" to "center", "backgroundColor" to "#f5f5f5")), "loading-text" to _pS(_uM("fontSize" to "34rpx", "color" to "#999999", "textAlign" to "center", "lineHeight" to "48rpx", "maxWidth" to "600rpx")), "status-bar-spacer" to _pS(_uM("backgroundColor" to "#f12727")), "error-view" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "display" to "flex", "flexDirection" to "column", "justifyContent" to "center", "alignItems" to "center", "backgroundColor" to "#f5f5f5")), "error-text-primary" to _pS(_uM("fontSize" to "32rpx", "color" to "#666666", "marginBottom" to "10rpx")), "error-text-secondary" to _pS(_uM("fontSize" to "26rpx", "color" to "#999999")), "error-retry-btn" to _pS(_uM("marginTop" to "30rpx", "paddingTop" to "15rpx", "paddingRight" to "40rpx", "paddingBottom" to "15rpx", "paddingLeft" to "40rpx", "backgroundColor" to "#e42417", "borderTopLeftRadius" to "10rpx", "borderTopRightRadius" to "10rpx", "borderBottomRightRadius" to "10rpx", "borderBottomLeftRadius" to "10rpx")), "retry-btn-text" to _pS(_uM("fontSize" to "28rpx", "color" to "#ffffff")), "fullscreen-video" to _pS(_uM("position" to "absolute", "top" to 0, "left" to 0, "right" to 0, "bottom" to 0, "backgroundColor" to "#000000")), "fs-btn" to _pS(_uM("position" to "absolute", "display" to "flex", "flexDirection" to "column", "justifyContent" to "center", "alignItems" to "center", "width" to 72, "height" to 48, "backgroundColor" to "rgba(0,0,0,0.35)", "borderTopLeftRadius" to 8, "borderTopRightRadius" to 8, "borderBottomRightRadius" to 8, "borderBottomLeftRadius" to 8)), "fs-btn-prev" to _pS(_uM("right" to 16, "bottom" to 200)), "fs-btn-rate" to _pS(_uM("right" to 16, "bottom" to 80)), "fs-btn-exit" to _pS(_uM("right" to 16, "bottom" to 20)), "fs-btn-next" to _pS(_uM("right" to 16, "bottom" to 140)), "fs-btn-text" to _pS(_uM("fontSize" to 14, "color" to "#ffffff")))
            }
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any?>> = _uM()
        /**
         * load is the only declared event, emitted by onLoad.
         */
        var emits: Map<String, Any?> = _uM("load" to null)
        /**
         * Defaults: url empty, showStatusBarSpacer false, allowInlineMediaPlayback true.
         */
        var props = _nP(_uM("url" to _uM("type" to "String", "default" to ""), "showStatusBarSpacer" to _uM("type" to "Boolean", "default" to false), "allowInlineMediaPlayback" to _uM("type" to "Boolean", "default" to true)))
        var propsNeedCastKeys = _uA(
            "url",
            "showStatusBarSpacer",
            "allowInlineMediaPlayback"
        )
        var components: Map<String, CreateVueComponent> = _uM()
    }
}
