/*
 * Hosts the app's start page: a header bar, a web view shell that loads a home URL, a splash popup
 * shown once, and a confirmation modal for leaving the app. When the page mounts, it reads the
 * user info and then requests remote configuration. That response can replace the home URL, store
 * a domain list and loading tips, and set a gray-filter flag in global data. Reactive refs created
 * in setup are shared between the lifecycle hooks, the handlers and the render function that setup
 * returns. The back key opens the exit modal; confirming it stops background audio and quits the
 * app.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.extapi.exit
import io.dcloud.uniapp.framework.OnBackPressOptions
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.onBackPress
import io.dcloud.uniapp.framework.onShow
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.Ref
import io.dcloud.uniapp.vue.ref
import io.dcloud.uniapp.vue.getCurrentInstance
import io.dcloud.uniapp.vue.onMounted
import io.dcloud.uniapp.vue.resolveEasyComponent
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._cV
import io.dcloud.uniapp.vue._nCS
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue._pS
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.setTimeout
import io.dcloud.uts.toString
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import io.dcloud.uts._uO
import io.dcloud.uts.gson.reflect.TypeToken
import java.lang.reflect.Type
import uts.sdk.modules.DCloudUniNetwork.NetworkManager
import uts.sdk.modules.DCloudUniNetwork.RequestNetworkListener
import uts.sdk.modules.DCloudUniNetwork.RequestOptions

@Suppress("USELESS_CAST", "UNUSED_PARAMETER", "UNCHECKED_CAST")
open class GenPagesIndexIndex: Page {
    constructor(__ins: ComponentInternalInstance, __renderer: String) : super(__ins, __renderer) {}
    companion object {
        /**
         * Built lazily on first access by normalizing the single sheet from styles0.
         */
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            _nCS(_uA(
                styles0
            ))
        }
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                // The index-page class makes the root view take the remaining space as a vertical
                // column with a light gray background.
                return _uM("index-page" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "display" to "flex", "flexDirection" to "column", "backgroundColor" to "#f5f5f5")))
            }
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any>> = _uM()
        var emits: Map<String, Any> = _uM()
        var props = _nP(_uM())
        var propsNeedCastKeys: UTSArray<String> = UTSArray()
        var components: Map<String, CreateVueComponent> = _uM()
        /**
         * Runs once per page instance. Its local refs and functions form closure state that the
         * returned render function reads on each render.
         */
        var setup = fun(__props: GenPagesIndexIndex): Any? {
            val __ins = getCurrentInstance()!!
            __ins.proxy as GenPagesIndexIndex
            __ins.renderCache
            val homeUrl = ref("https://www.cityportal.example/h5/appx/home/index")
            var userInfo: Ref<UTSJSONObject?> = ref<UTSJSONObject?>(null)
            var splashVisible = ref(false)
            var splashImgs = ref(UTSArray<Any>())
            var webviewLoaded = ref(false)
            var indexLoadingText = ref("正在启动...")
            var showExitConfirm = ref(false)
            // Holds the id of the pending slow-network timer, or null when no timer is pending.
            var fetchTimeoutTimer: Number? = null
            fun gen_clearFetchTimeout_fn() {
                // The null check lets this be called repeatedly, and clearing resets the id so a
                // later call does nothing.
                if (fetchTimeoutTimer != null) {
                    clearTimeout(fetchTimeoutTimer as Number)
                    fetchTimeoutTimer = null
                }
            }
            val clearFetchTimeout = ::gen_clearFetchTimeout_fn
            fun gen_fetchConf_fn() {
                // Cancels any earlier timer first, so repeated fetches never leave two timers that
                // could change the loading text.
                clearFetchTimeout()
                fetchTimeoutTimer = setTimeout(fun(){
                    indexLoadingText.value = "网络条件不佳，正在启动..."
                }, 5000)
                var url = getApiBaseUrl() + "/26q3api/getConf"
                // The uid is sent as a base-10 string when the user info has one, for example 42
                // becomes "42". Otherwise an empty string is sent. userInfo is filled in onMounted
                // just before this runs.
                var options = RequestOptions<UTSJSONObject>(url = url, data = _uO("uid" to (if (userInfo.value != null && userInfo.value!!.get("uid") != null) (userInfo.value!!.get("uid") as Number?).toString(10) else "")), header = createRequestHeaders(), success = fun(res){
                    var body = res.data
                    // Each config field is applied on its own. A missing or empty homeUrl keeps
                    // the current URL, and absent lists leave the saved values untouched.
                    if (body != null && body["data"] != null) {
                        var data = body["data"] as UTSJSONObject?
                        if (data != null) {
                            var newUrl = data.getString("homeUrl")
                            if (newUrl != null && newUrl != "") {
                                homeUrl.value = newUrl
                            }
                            var whiteDomain = data.get("whiteDomain")
                            // Only a non-empty array replaces the saved domain list.
                            if (whiteDomain != null && ((whiteDomain as UTSArray<*>).length > 0)) {
                                saveWhiteDomainList(whiteDomain as UTSArray<String>)
                            }
                            var grayFilter = data.getBoolean("grayFilter")
                            var gd = getGlobalData()
                            if (gd != null) {
                                // An absent or false grayFilter is stored as false. The flag is
                                // written before applyGrayFilter runs, so that call sees the new
                                // value.
                                gd["serverGrayFilter"] = (grayFilter == true)
                            }
                            applyGrayFilter()
                            var tips = data.get("loadingTips")
                            if (tips != null && tips is UTSArray<*> && (tips.length > 0)) {
                                saveLoadingTips(tips as UTSArray<String>)
                            }
                        }
                    }
                }, complete = fun(res){
                    // complete runs after both success and failure, so the timer never fires after
                    // a response. If the reply takes longer than 5000 ms, the slow-network text
                    // has already been set and stays.
                    clearFetchTimeout()
                })
                // The type token and raw class name let the listener parse the response body into
                // a UTSJSONObject.
                val type: Type = object : TypeToken<UTSJSONObject>() {}.type
                val typeName = object : TypeToken<UTSJSONObject>() {}.rawType.name
                NetworkManager.getInstance().request(options, RequestNetworkListener<UTSJSONObject>(options, type, typeName))
            }
            val fetchConf = ::gen_fetchConf_fn
            fun gen_onWebviewLoad_fn() {
                webviewLoaded.value = true
            }
            val onWebviewLoad = ::gen_onWebviewLoad_fn
            fun gen_onSplashClose_fn() {
                splashVisible.value = false
            }
            val onSplashClose = ::gen_onSplashClose_fn
            fun gen_onSplashImgsUpdate_fn(imgs: UTSArray<Any>) {
                splashImgs.value = imgs
            }
            val onSplashImgsUpdate = ::gen_onSplashImgsUpdate_fn
            onMounted(fun(){
                // User info is read before fetchConf so that the request can include the uid.
                userInfo.value = checkUserInfo(false)
                fetchConf()
                var gd = getGlobalData()
                if (gd != null) {
                    val splashShowed = gd.getBoolean("splashShowed")
                    // The splashShowed flag in global data limits the splash to the first mount
                    // while that data lives. If global data is null, the splash is never shown.
                    if (splashShowed != true) {
                        gd["splashShowed"] = true
                        splashVisible.value = true
                    }
                }
            }
            )
            onShow(fun(){
                // Runs each time the page becomes visible, including on returning from other
                // pages.
                setStatusBarLight()
            }
            )
            onBackPress(fun(options: OnBackPressOptions): Boolean {
                var gd = getGlobalData()
                // The bridge is looked up only so its current URL can be logged.
                var bridge: WebviewBridge? = null
                if (gd != null) {
                    bridge = gd["webviewBridge"] as WebviewBridge?
                }
                console.log("[index] 监听到返回键, webview页面链接=" + (if (bridge != null) bridge.getCurrentUrl() else ""))
                showExitConfirm.value = true
                // Returning true consumes the back press, so the page stays open and the modal is
                // shown instead.
                return true
            }
            )
            fun gen_onExitConfirm_fn() {
                showExitConfirm.value = false
                stopBgAudio()
                // Exit is delayed 200 ms, after the modal is hidden and audio is stopped.
                setTimeout(fun(){
                    exit(null)
                }, 200)
            }
            val onExitConfirm = ::gen_onExitConfirm_fn
            fun gen_onExitCancel_fn() {
                showExitConfirm.value = false
            }
            val onExitCancel = ::gen_onExitCancel_fn
            // The render function reads each ref's value here, so changing any of these refs
            // re-renders the page.
            return fun(): Any? {
                val _component_header_bar = resolveEasyComponent("header-bar", GenComponentsHeaderBarHeaderBarClass)
                val _component_webview_shell = resolveEasyComponent("webview-shell", GenComponentsWebviewShellWebviewShellClass)
                val _component_splash_popup = resolveEasyComponent("splash-popup", GenComponentsSplashPopupSplashPopupClass)
                val _component_confirm_modal = resolveEasyComponent("confirm-modal", GenComponentsConfirmModalConfirmModalClass)
                return _cE("view", _uM("class" to "index-page"), _uA(
                    _cV(_component_header_bar),
                    _cV(_component_webview_shell, _uM("url" to homeUrl.value, "onLoad" to onWebviewLoad), null, 8, _uA(
                        "url"
                    )),
                    _cV(_component_splash_popup, _uM("visible" to splashVisible.value, "imgs" to splashImgs.value, "content-ready" to webviewLoaded.value, "loading-text" to indexLoadingText.value, "onUpdate:imgs" to onSplashImgsUpdate, "onClose" to onSplashClose), null, 8, _uA(
                        "visible",
                        "imgs",
                        "content-ready",
                        "loading-text"
                    )),
                    _cV(_component_confirm_modal, _uM("visible" to showExitConfirm.value, "title" to "提示", "content" to "是否退出应用？", "confirmText" to "退出", "cancelText" to "取消", "onConfirm" to onExitConfirm, "onCancel" to onExitCancel), null, 8, _uA(
                        "visible"
                    ))
                ))
            }
        }

        ;
    }
}
