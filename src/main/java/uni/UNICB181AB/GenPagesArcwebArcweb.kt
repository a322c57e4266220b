/*
 * Shows a web address, passed in the "curl" load option, inside a webview-shell component under a
 * custom navigation bar with home, back, title and a "more" menu. The setup function creates
 * reactive refs, registers lifecycle hooks and returns a render function that reads those refs.
 * onLoad reads the options and sets the title. onShow reads the header state from a WebviewBridge
 * kept in global data and subscribes to three global events that change the title, bar colours and
 * header visibility; onUnload unsubscribes and clears that global entry. Back actions first ask
 * the bridge to go back inside the web view, and only then leave the page.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.extapi.`$off` as uni_off
import io.dcloud.uniapp.extapi.`$on` as uni_on
import io.dcloud.uniapp.extapi.getSystemInfoSync
import io.dcloud.uniapp.extapi.hideLoading
import io.dcloud.uniapp.extapi.navigateBack as uni_navigateBack
import io.dcloud.uniapp.extapi.navigateTo as uni_navigateTo
import io.dcloud.uniapp.extapi.reLaunch as uni_reLaunch
import io.dcloud.uniapp.extapi.setClipboardData
import io.dcloud.uniapp.extapi.showActionSheet
import io.dcloud.uniapp.extapi.showToast
import io.dcloud.uniapp.framework.OnBackPressOptions
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.framework.extapi.ReLaunchOptions
import io.dcloud.uniapp.framework.onBackPress
import io.dcloud.uniapp.framework.onLoad
import io.dcloud.uniapp.framework.onShow
import io.dcloud.uniapp.framework.onUnload
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.Fragment
import io.dcloud.uniapp.vue.RenderHelpers
import io.dcloud.uniapp.vue.computed
import io.dcloud.uniapp.vue.getCurrentInstance
import io.dcloud.uniapp.vue.ref
import io.dcloud.uniapp.vue.resolveEasyComponent
import io.dcloud.uniapp.vue._cC
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._cV
import io.dcloud.uniapp.vue._nCS
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue._pS
import io.dcloud.uniapp.vue.shared.isTrue
import io.dcloud.uniapp.vue.shared._nC
import io.dcloud.uniapp.vue.shared._nS
import io.dcloud.uniapp.vue.shared._tD
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import io.dcloud.uts._uO
import io.dcloud.uts.div
import io.dcloud.uts.encodeURIComponent
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.times
import io.dcloud.uts.toString
import io.dcloud.uts.toUpperCase

import uts.sdk.modules.DCloudUniActionSheet.ShowActionSheetOptions
import uts.sdk.modules.DCloudUniActionSheet.ShowActionSheetSuccess
import uts.sdk.modules.DCloudUniClipboard.SetClipboardDataOptions
import uts.sdk.modules.DCloudUniClipboard.SetClipboardDataSuccess
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions

/**
 * Page component whose behaviour and styles live in the companion object; instances are built by
 * the framework with an internal instance and renderer.
 */
open class GenPagesArcwebArcweb : Page {
    constructor(__ins: ComponentInternalInstance, __renderer: String?) : super(__ins, __renderer)
    companion object {
        // Runs once per page instance and works in a fixed order: refs and helpers first, then
        // hook registration, and finally the render function, which must be returned last.
        var setup: (__props: GenPagesArcwebArcweb) -> Any = fun(__props: GenPagesArcwebArcweb): Any {
    val __ins = getCurrentInstance()!!
    val _ctx = __ins.proxy as GenPagesArcwebArcweb
    val _cache = __ins.renderCache
    val weburl = ref("")
    val webviewReady = ref(false)
    val pageTitle = ref("")
    // Stays 0 until onLoad reads the system info, so the first padding and spacer heights may be
    // 0px.
    val statusBarHeight = ref<Number>(0)
    val headerHidden = ref(false)
    val navBarBackground = ref("#e42417")
    val navBarTextColor = ref("#ffffff")
    
    /**
     * 默认红色时由 arcweb-navbar-default 样式提供渐变背景
     */
    val navBarStyle = computed(fun(): UTSJSONObject {
        // The comparison is case-insensitive because of toUpperCase, so "#e42417" also leaves
        // backgroundColor unset; any other colour, such as "#000000", is set inline and overrides
        // the class background.
        val s = _uO();
        s.set("paddingTop", statusBarHeight.value + "px")
        if (navBarBackground.value.toUpperCase() != "#E42417") {
            s.set("backgroundColor", navBarBackground.value)
        }
        
        return s
    })
    val navBarGlows = ref(UTSArray<UTSJSONObject>())
    // 随机生成导航栏上的光斑装饰
    fun initNavBarGlows() {
        // Each of the five glows gets a size of 40 to 179 rpx, a left of 0 to 549 rpx and a top of
        // -15 to 54 rpx. For example, a random value of 0.5 gives size 110, left 275 and top 20.
        val count = 5
        val items = UTSArray<UTSJSONObject>()
        for (i in 0 until count) {
            val size = 40 + Math.floor(Math.random() * 140)
            val left = Math.floor(Math.random() * 550)
            val top = Math.floor(Math.random() * 70) - 15
            // Alpha lies between 0.03 and 0.09 and is rounded to two decimals. For example, a random
            // value of 0.5 gives 0.06, which stays 0.06 after the ×100 round and ÷100.
            val alpha = (Math.round((0.03 + Math.random() * 0.06) * 100)) / 100
            val s = _uO();
            s.set("width", size + "rpx")
            s.set("height", size + "rpx")
            s.set("left", left + "rpx")
            s.set("top", top + "rpx")
            s.set("backgroundColor", "rgba(255, 255, 255, ${alpha.toString(10)})")
            
            items.push(s)
        }
        
        // The whole array is replaced in one assignment, so the render function sees a single
        // change.
        navBarGlows.value = items
    }
    // Called only once during setup, so the glow layout stays fixed for the page's life and is not
    // redrawn on each show.
    initNavBarGlows()
    
    /**
     * 注意：
     * 1. 头部已隐藏（全屏模式）：状态栏始终黑色文字
     * 2. 头部显示但前景色是白色：状态栏白色文字
     * 3. 头部显示且前景色不是白色：状态栏黑色文字
     */
    fun updateStatusBar() {
        if (headerHidden.value == true) {
            setStatusBarDark()
            return
        }
        // After upper-casing, only "#FFFFFF" and "#FFF" count as white. Values such as "white" or
        // "rgb(255,255,255)" take the dark branch.
        val textColor = navBarTextColor.value.toUpperCase()
        if (textColor == "#FFFFFF" || textColor == "#FFF") {
            setStatusBarLight()
        } else {
            setStatusBarDark()
        }
    }
    // Returns the fallback when options is null or the key is absent or null. An empty-string
    // value is returned as is, which callers then treat the same way as missing.
    fun getOptionString(options: UTSJSONObject?, key: String, fallback: String = ""): String {
        if (options != null) {
            val v = options.get(key) as String?
            if (v != null) {
                return v
            }
        }
        return fallback
    }
    fun doShare(platform: String) {
        // The bridge is looked up again on every call, because onUnload clears the global entry
        // and it can be set again later.
        val gd = getGlobalData()
        val bridge = (if (gd != null) {
            gd.get("webviewBridge") as WebviewBridge?
        } else {
            null
        })
        if (bridge == null) {
            showToast(ShowToastOptions(title = "分享不可用", icon = "none"))
            return
        }
        bridge.share(_uO("platform" to platform, "type" to "link"), "")
    }
    fun copyLink() {
        // Copies the URL decoded at load, not the web view's current address, so in-page
        // navigation is not reflected here.
        val url = weburl.value
        if (url == "") {
            showToast(ShowToastOptions(title = "链接为空", icon = "none"))
            return
        }
        setClipboardData(SetClipboardDataOptions(data = url, success = fun(_res: SetClipboardDataSuccess){
            showToast(ShowToastOptions(title = "已复制链接", icon = "none"))
        }))
    }
    fun openInBrowser() {
        val gd = getGlobalData()
        val bridge = (if (gd != null) {
            gd.get("webviewBridge") as WebviewBridge?
        } else {
            null
        })
        // Prefers the bridge's current URL and falls back to weburl. Without a bridge a non-empty
        // weburl still ends in the "open failed" toast, because opening needs openExternalUrl to
        // return true.
        var url = (if (bridge != null) {
            bridge.getCurrentUrl()
        } else {
            ""
        })
        if (url == "") {
            url = weburl.value
        }
        if (url == "") {
            showToast(ShowToastOptions(title = "链接为空", icon = "none"))
            return
        }
        if (bridge != null && bridge.openExternalUrl(url)) {
            return
        }
        showToast(ShowToastOptions(title = "打开失败", icon = "none"))
    }
    fun reportContent() {
        val gd = getGlobalData()
        val bridge = (if (gd != null) {
            gd.get("webviewBridge") as WebviewBridge?
        } else {
            null
        })
        // With a bridge both values come from it; without one they come from weburl and pageTitle.
        val targetUrl = (if (bridge != null) {
            bridge.getExternalCurlRaw()
        } else {
            weburl.value
        })
        val targetTitle = (if (bridge != null) {
            bridge.getExternalShareTitle()
        } else {
            pageTitle.value
        })
        // Each value is encoded once inside the feedback address, and the whole address is encoded
        // again as the curl parameter, so its own "&" and "=" stay inside curl.
        val reportUrl = "https://news.example/h5/appx/member/user-feedback-form?url=" + `encodeURIComponent`(targetUrl) + "&title=" + `encodeURIComponent`(targetTitle)
        // Opens another instance of this same page, so the feedback address must pass the same
        // domain check in parseWebUrlFromOptions.
        uni_navigateTo(NavigateToOptions(url = "/pages/arcweb/arcweb?curl=" + `encodeURIComponent`(reportUrl)))
    }
    val onBack = fun(){
        val bridge = ((getGlobalData()?.get("webviewBridge")) as WebviewBridge?)
        // The page stays when the bridge reports that it went back; otherwise, including when
        // there is no bridge, the page itself is popped.
        if (bridge != null && bridge.webviewGoBack()) {
            return
        }
        uni_navigateBack(null)
    }
    val onHome = fun(){
        // reLaunch replaces the whole page stack with the index page.
        uni_reLaunch(ReLaunchOptions(url = "/pages/index/index"))
    }
    val onMore = fun(){
        // tapIndex 0, 1 and 2 follow the order of itemList, so reordering the items requires
        // reordering the branches; any other index, such as a cancel, does nothing.
        showActionSheet(ShowActionSheetOptions(itemList = _uA("转发到朋友圈", "转发到好友", "举报"), success = fun(res: ShowActionSheetSuccess){
            if (numberEquals(res.tapIndex, 0)) {
                doShare("weCircle")
            } else if (numberEquals(res.tapIndex, 1)) {
                doShare("weFriends")
            } else if (numberEquals(res.tapIndex, 2)) {
                reportContent()
            }
        }))
    }
    fun parseWebUrlFromOptions(options: Any) {
        // Only "curl" is read. A rejected domain shows a toast and leaves webviewReady false, so
        // no web view is rendered. A missing curl only calls hideLoading, and the success path
        // does not call it.
        val curlRaw = getOptionString(options as UTSJSONObject?, "curl")
        if (curlRaw != "") {
            val curl = tryDecodeUrl(curlRaw)
            if (!isDomainAllowed(curl)) {
                showToast(ShowToastOptions(title = "不支持打开此链接", icon = "none"))
                return
            }
            weburl.value = curl
            webviewReady.value = true
            return
        }
        hideLoading(null)
    }
    onLoad(fun(onLoadOption: Any?){
        // Read before any render that uses it, for the bar's top padding and the spacer height.
        statusBarHeight.value = getSystemInfoSync().statusBarHeight
        // A null option object becomes an empty one, so every lookup falls back.
        val options = (onLoadOption as UTSJSONObject?) ?: _uO()
        parseWebUrlFromOptions(options)
        val titleOption = getOptionString(options, "title")
        if (titleOption != "") {
            pageTitle.value = titleOption
        } else {
            pageTitle.value = "示例新闻"
        }
        // At this point headerHidden is still false and the text colour is the default "#ffffff",
        // so the light branch is taken unless something changed them earlier.
        updateStatusBar()
    })
    onBackPress(fun(options: OnBackPressOptions): Boolean {
        /**
         * navigateBack 触发的返回不拦截，让页面自然退出
         */
        if (options.from == "navigateBack") {
            return false
        }
        // Returning true stops the system back. With no bridge, or when webviewGoBack returns
        // false, it returns false and the page exits.
        val bridge = ((getGlobalData()?.get("webviewBridge")) as WebviewBridge?)
        console.log("[arcweb] 监听到返回键, webview页面链接=" + (if (bridge != null) {
            bridge.getCurrentUrl()
        } else {
            ""
        }))
        // 如果 WebView 能返回上一页，只调用 goBack 并拦截返回
        return bridge != null && bridge.webviewGoBack()
    })
    onShow(fun(){
        val bridge = ((getGlobalData()?.get("webviewBridge")) as WebviewBridge?)
        if (bridge != null) {
            // Re-read on every show, since the state may have changed while the page was covered;
            // it is kept as is when no bridge exists.
            headerHidden.value = bridge.getHeaderHidden()
        }
        // These listeners are removed in onUnload, where passing a null callback clears the event,
        // and before each show adds them again, so a page shown again holds one of each.
        uni_off("headerHiddenChange", null)
        uni_off("webviewTitleUpdate", null)
        uni_off("webviewNavBarColorUpdate", null)
        uni_on("headerHiddenChange", fun(value: Any?){
            // Only the text "1" means hidden. For example, the number 1 becomes "1" and hides the
            // header, while "0" or "true" shows it.
            headerHidden.value = value.toString(10) == "1"
            updateStatusBar()
        })
        uni_on("webviewTitleUpdate", fun(value: Any?){
            pageTitle.value = value.toString(10)
        })
        uni_on("webviewNavBarColorUpdate", fun(value: Any?){
            // A missing or empty colour keeps the current value, so a payload with only frontColor
            // changes the text colour alone.
            val payload = value as UTSJSONObject
            val bg = payload.getString("backgroundColor")
            val front = payload.getString("frontColor")
            if (bg != null && bg != "") {
                navBarBackground.value = bg
            }
            if (front != null && front != "") {
                navBarTextColor.value = front
            }
            updateStatusBar()
        })
        // Applies the header state read from the bridge above, even if no event arrives.
        updateStatusBar()
    })
    onUnload(fun(){
        uni_off("headerHiddenChange", null)
        uni_off("webviewTitleUpdate", null)
        uni_off("webviewNavBarColorUpdate", null)
        // Later lookups of "webviewBridge" return null until something stores a bridge again.
        getGlobalData()?.set("webviewBridge", null)
    })
    return fun(): Any? {
        // Builds three slots in order: the nav bar (key 0) when the header is shown, the spacer
        // (key 1) when it is hidden, and the web view (key 2) once ready. The first two always
        // exclude each other.
        val _component_webview_shell = resolveEasyComponent("webview-shell", GenComponentsWebviewShellWebviewShellClass)
        return _cE("view", _uM("class" to "arcweb-page"), _uA(
            if (isTrue(!headerHidden.value)) {
                // The default-class test uses the same upper-cased comparison as navBarStyle, so
                // the gradient class and the inline background never apply together.
                _cE("view", _uM("key" to 0, "class" to _nC(if (navBarBackground.value.toUpperCase() == "#E42417") {
                    "arcweb-navbar arcweb-navbar-default"
                } else {
                    "arcweb-navbar"
                }), "style" to _nS(navBarStyle.value)), _uA(
                    _cE(Fragment, null, RenderHelpers.renderList(navBarGlows.value, fun(glow, index, __index, _cached): Any {
                        // Keys come from the index, which works because the glow list is never
                        // reordered after setup.
                        return _cE("view", _uM("key" to "glow-" + index.toString(10), "class" to "navbar-glow", "style" to _nS(glow)), null, 4)
                    }
                    ), 128),
                    _cE("view", _uM("class" to "navbar-inner"), _uA(
                        _cE("view", _uM("class" to "navbar-home", "onClick" to onHome), _uA(
                            _cE("image", _uM("class" to "navbar-home-icon", "src" to "/static/home.png", "mode" to "aspectFit"))
                        )),
                        _cE("view", _uM("class" to "navbar-back", "onClick" to onBack), _uA(
                            _cE("image", _uM("class" to "navbar-back-icon", "src" to "/static/backicon.png", "mode" to "aspectFit"))
                        )),
                        _cE("text", _uM("class" to "navbar-title", "lines" to 1, "style" to _nS(_uM("color" to navBarTextColor.value))), _tD(pageTitle.value), 5),
                        _cE("view", _uM("class" to "navbar-more", "onClick" to onMore), _uA(
                            _cE("image", _uM("class" to "navbar-more-icon", "src" to "/static/ellipsis.png", "mode" to "aspectFit"))
                        ))
                    ))
                ), 6)
            } else {
                _cC("v-if", true)
            },
            if (isTrue(headerHidden.value)) {
                // In full-screen mode this reserves the status bar height at the top with a white
                // block.
                _cE("view", _uM("key" to 1, "class" to "arcweb-navbar-spacer", "style" to _nS(_uM("height" to statusBarHeight.value + "px"))), null, 4)
            } else {
                _cC("v-if", true)
            },
            if (isTrue(webviewReady.value)) {
                // The shell is created only after a URL passes the domain check; url and style are
                // listed as dynamic props for updates.
                _cV(_component_webview_shell, _uM("key" to 2, "url" to weburl.value, "style" to _nS(_uM("flex" to "1"))), null, 8, _uA(
                    "url",
                    "style"
                ))
            } else {
                _cC("v-if", true)
            }
        ))
    }
}
        // Normalised from styles0 once, on first access.
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            _nCS(_uA(styles0))
        }
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                return _uM(
    "arcweb-page" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "display" to "flex", "flexDirection" to "column", "backgroundColor" to "#ffffff")),
    "arcweb-navbar" to _pS(_uM("position" to "relative", "overflow" to "hidden", "minHeight" to "88rpx")),
    "arcweb-navbar-default" to _pS(_uM("backgroundColor" to "#c91f1f", "backgroundImage" to "linear-gradient(to bottom right, #b91c1c, #f12727)")),
    "arcweb-navbar-spacer" to _pS(_uM("backgroundColor" to "#ffffff")),
    "navbar-glow" to _pS(_uM(
    "position" to "absolute",
    "zIndex" to 0,
    "borderTopLeftRadius" to 999,
    "borderTopRightRadius" to 999,
    "borderBottomRightRadius" to 999,
    "borderBottomLeftRadius" to 999
    )),
    "navbar-inner" to _pS(_uM("position" to "relative", "zIndex" to 1, "flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "flexDirection" to "row", "alignItems" to "center", "minHeight" to "88rpx")),
    "navbar-home" to _pS(_uM("width" to "80rpx", "minHeight" to "88rpx", "display" to "flex", "flexDirection" to "row", "alignItems" to "center", "justifyContent" to "center")),
    "navbar-home-icon" to _pS(_uM("width" to "36rpx", "height" to "36rpx")),
    "navbar-back" to _pS(_uM("width" to "80rpx", "minHeight" to "88rpx", "display" to "flex", "flexDirection" to "row", "alignItems" to "center", "justifyContent" to "center")),
    "navbar-back-icon" to _pS(_uM("width" to "40rpx", "height" to "40rpx")),
    "navbar-title" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "fontSize" to "32rpx", "color" to "#ffffff", "textAlign" to "center", "lines" to 1)),
    "navbar-more" to _pS(_uM("width" to "120rpx", "minHeight" to "88rpx", "display" to "flex", "flexDirection" to "row", "alignItems" to "center", "justifyContent" to "center")),
    "navbar-more-icon" to _pS(_uM("width" to "40rpx", "height" to "40rpx"))
    )
            }
        // This page declares no props, emits, injections or local components; webview-shell is
        // resolved in the render function instead.
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any?>> = _uM()
        var emits: Map<String, Any?> = _uM()
        var props = _nP(_uM())
        var propsNeedCastKeys: UTSArray<String> = _uA()
        var components: Map<String, CreateVueComponent> = _uM()
    }
}
