/*
 * Holds the app's shared runtime helpers and its page and component registrations, with top-level
 * state that the pages read and write. Navigation helpers decode and check URLs, then push or
 * redirect to the arcweb page, and push or deeplink payloads reach them through handlePushQuery.
 * The mp3 player and the TTS player each live as one object in the global data object and are kept
 * exclusive: starting either one stops and clears the other. An audio-focus monitor, started once,
 * pauses both when external audio begins. Native TTS callbacks update the TtsPlayer and forward to
 * bridge functions set by setTtsBridgeCallbacks, while main registers routes and app config before
 * mounting the app.
 */
package uni.UNICB181AB

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import io.dcloud.uniapp.extapi.getBackgroundAudioManager as uni_getBackgroundAudioManager
import io.dcloud.uniapp.extapi.getStorageSync as uni_getStorageSync
import io.dcloud.uniapp.extapi.getSystemInfoSync as uni_getSystemInfoSync
import io.dcloud.uniapp.extapi.navigateTo as uni_navigateTo
import io.dcloud.uniapp.extapi.redirectTo as uni_redirectTo
import io.dcloud.uniapp.extapi.setNavigationBarColor as uni_setNavigationBarColor
import io.dcloud.uniapp.extapi.setStorageSync as uni_setStorageSync
import io.dcloud.uniapp.extapi.showModal as uni_showModal
import io.dcloud.uniapp.framework.UniPageMeta
import io.dcloud.uniapp.framework.UniPageRoute
import io.dcloud.uniapp.framework.__uniConfig
import io.dcloud.uniapp.framework.__uniRoutes
import io.dcloud.uniapp.framework.getCurrentPages
import io.dcloud.uniapp.framework.getUniApp
import io.dcloud.uniapp.framework.extapi.NavigateToFail
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.framework.extapi.RedirectToFail
import io.dcloud.uniapp.framework.extapi.RedirectToOptions
import io.dcloud.uniapp.framework.extapi.SetNavigationBarColorOptions
import io.dcloud.uniapp.runtime.UniNativeApp
import io.dcloud.uniapp.vue.CreateVueAppComponent
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueApp
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue.createSSRApp
import io.dcloud.uniapp.vue.enableStyleIsolation
import io.dcloud.uts.*
import io.dcloud.uts.Map
import uts.sdk.modules.DCloudUniModal.ShowModalOptions
import uts.sdk.modules.DCloudUniPush.GetPushClientIdOptions
import uts.sdk.modules.DCloudUniPush.GetPushClientIdSuccess
import uts.sdk.modules.DCloudUniPush.getPushClientId as uni_getPushClientId
import uts.sdk.modules.ljrmDlnaCast.DlnaDevice
import uts.sdk.modules.ljrmTts.TtsCallbacks
import uts.sdk.modules.ljrmTts.TtsMeta
import uts.sdk.modules.ljrmTts.ttsGotoItem
import uts.sdk.modules.ljrmTts.ttsInit
import uts.sdk.modules.ljrmTts.ttsIsIgnoringBatteryOptimizations
import uts.sdk.modules.ljrmTts.ttsPause
import uts.sdk.modules.ljrmTts.ttsResume
import uts.sdk.modules.ljrmTts.ttsSetAudioActivityCallback
import uts.sdk.modules.ljrmTts.ttsSetItemChangedEmitter
import uts.sdk.modules.ljrmTts.ttsSpeakPlaylist
import uts.sdk.modules.ljrmTts.ttsStartAudioActivityMonitor
import uts.sdk.modules.ljrmTts.ttsStop

/**
 * Runs once when this file's top-level values are first initialized, so that the framework reads
 * app styles from GenApp.styles through the installed getter instead of holding its own copy.
 */
val runBlock1 = run {
    __uniConfig.getAppStyles = fun(): Map<String, Map<String, Map<String, Any>>> {
        return GenApp.styles
    }
}
/**
 * Sent as the User-Agent header by createRequestHeaders, where it replaces any caller-supplied
 * value for that header.
 */
val APP_REQUEST_USER_AGENT = "exampleappagent";
/**
 * Storage key for the domain allow list, written by saveWhiteDomainList and read by
 * getWhiteDomainList.
 */
val WHITE_DOMAIN_KEY = "whiteDomainList";
/**
 * Global data object that the helpers here read; it stays null until setGlobalData runs, and until
 * then the lookup helpers return empty or null results and the setters do nothing.
 */
var currentGlobalData: UTSJSONObject? = null
val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
val WECHAT_UNIVERSAL_LINK = "https://ioslink.example/";
val DEFAULT_SHARE_ICON_URL = "https://static.example/Uploads/2026/07/21/c6dfe6daabda23ff18faaffc1cafd698.png";
var _cachedInstallInfo: UTSJSONObject? = null
var _sleepDuration: Number = 0;
var _playTimerId: Number? = null
var _elapsedPlayTime: Number = 0;
var _userPaused: Boolean = false
// 通知权限检查（静默提示）
val PROMPT_INTERVAL: Number = 1000 * 60 * 60 * 24 * 7;
/**
 * Storage key holding the Date.now() millisecond time of the last notification prompt;
 * PROMPT_INTERVAL above is 1000*60*60*24*7 = 604,800,000 ms, which is seven days.
 */
val LAST_PROMPT_KEY = "last_notification_prompt_time";

// --- App 生命周期 ---
val GenAppClass = CreateVueAppComponent(GenApp::class.java, fun (): VueComponentOptions {
    // Describes the root app component; unlike the registrations below, it has no props, emits or
    // child components, and its styles come straight from GenApp.styles.
    return VueComponentOptions(
        type = "app",
        name = "",
        inheritAttrs = true,
        inject = Map(),
        props = Map(),
        propsNeedCastKeys = _uA(),
        emits = Map(),
        components = Map(),
        styles = GenApp.styles,
        setup = fun(component: VueComponent): Any? {
            return GenApp.setup(component as GenApp)
        }
    );
}, fun(instance): GenApp {
    return GenApp(instance)
});
/**
 * Each component registration copies its options from the class's companion fields and hands setup
 * to the class; this factory drops the renderer argument, while the page factories below pass it
 * to the constructor.
 */
val GenComponentsHeaderBarHeaderBarClass = CreateVueComponent(GenComponentsHeaderBarHeaderBar::class.java, fun (): VueComponentOptions {
    return VueComponentOptions(
        type = "component",
        name = "",
        inheritAttrs = GenComponentsHeaderBarHeaderBar.inheritAttrs,
        inject = GenComponentsHeaderBarHeaderBar.inject,
        props = GenComponentsHeaderBarHeaderBar.props,
        propsNeedCastKeys = GenComponentsHeaderBarHeaderBar.propsNeedCastKeys,
        emits = GenComponentsHeaderBarHeaderBar.emits,
        components = GenComponentsHeaderBarHeaderBar.components,
        styles = GenComponentsHeaderBarHeaderBar.styles,
        setup = fun(component: VueComponent): Any? {
            return GenComponentsHeaderBarHeaderBar.setup(component as GenComponentsHeaderBarHeaderBar)
        }
    );
}, fun(instance, renderer): GenComponentsHeaderBarHeaderBar {
    return GenComponentsHeaderBarHeaderBar(instance)
});
val GenComponentsWebviewShellWebviewShellClass = CreateVueComponent(GenComponentsWebviewShellWebviewShell::class.java, fun (): VueComponentOptions {
    return VueComponentOptions(
        type = "component",
        name = "",
        inheritAttrs = GenComponentsWebviewShellWebviewShell.inheritAttrs,
        inject = GenComponentsWebviewShellWebviewShell.inject,
        props = GenComponentsWebviewShellWebviewShell.props,
        propsNeedCastKeys = GenComponentsWebviewShellWebviewShell.propsNeedCastKeys,
        emits = GenComponentsWebviewShellWebviewShell.emits,
        components = GenComponentsWebviewShellWebviewShell.components,
        styles = GenComponentsWebviewShellWebviewShell.styles,
        setup = fun(component: VueComponent): Any? {
            return GenComponentsWebviewShellWebviewShell.setup(component as GenComponentsWebviewShellWebviewShell)
        }
    );
}, fun(instance, renderer): GenComponentsWebviewShellWebviewShell {
    return GenComponentsWebviewShellWebviewShell(instance)
});
val GenComponentsSplashPopupSplashPopupClass = CreateVueComponent(GenComponentsSplashPopupSplashPopup::class.java, fun (): VueComponentOptions {
    return VueComponentOptions(
        type = "component",
        name = "",
        inheritAttrs = GenComponentsSplashPopupSplashPopup.inheritAttrs,
        inject = GenComponentsSplashPopupSplashPopup.inject,
        props = GenComponentsSplashPopupSplashPopup.props,
        propsNeedCastKeys = GenComponentsSplashPopupSplashPopup.propsNeedCastKeys,
        emits = GenComponentsSplashPopupSplashPopup.emits,
        components = GenComponentsSplashPopupSplashPopup.components,
        styles = GenComponentsSplashPopupSplashPopup.styles,
        setup = fun(component: VueComponent): Any? {
            return GenComponentsSplashPopupSplashPopup.setup(component as GenComponentsSplashPopupSplashPopup)
        }
    );
}, fun(instance, renderer): GenComponentsSplashPopupSplashPopup {
    return GenComponentsSplashPopupSplashPopup(instance)
});
val GenComponentsConfirmModalConfirmModalClass = CreateVueComponent(GenComponentsConfirmModalConfirmModal::class.java, fun (): VueComponentOptions {
    return VueComponentOptions(
        type = "component",
        name = "",
        inheritAttrs = GenComponentsConfirmModalConfirmModal.inheritAttrs,
        inject = GenComponentsConfirmModalConfirmModal.inject,
        props = GenComponentsConfirmModalConfirmModal.props,
        propsNeedCastKeys = GenComponentsConfirmModalConfirmModal.propsNeedCastKeys,
        emits = GenComponentsConfirmModalConfirmModal.emits,
        components = GenComponentsConfirmModalConfirmModal.components,
        styles = GenComponentsConfirmModalConfirmModal.styles,
        setup = fun(component: VueComponent): Any? {
            return GenComponentsConfirmModalConfirmModal.setup(component as GenComponentsConfirmModalConfirmModal)
        }
    );
}, fun(instance, renderer): GenComponentsConfirmModalConfirmModal {
    return GenComponentsConfirmModalConfirmModal(instance)
});
/**
 * Page registration: the type is "page" and the factory passes both instance and renderer;
 * definePageRoutes binds this class to the index route.
 */
val GenPagesIndexIndexClass = CreateVueComponent(GenPagesIndexIndex::class.java, fun (): VueComponentOptions {
    return VueComponentOptions(
        type = "page",
        name = "",
        inheritAttrs = GenPagesIndexIndex.inheritAttrs,
        inject = GenPagesIndexIndex.inject,
        props = GenPagesIndexIndex.props,
        propsNeedCastKeys = GenPagesIndexIndex.propsNeedCastKeys,
        emits = GenPagesIndexIndex.emits,
        components = GenPagesIndexIndex.components,
        styles = GenPagesIndexIndex.styles,
        setup = fun(component: VueComponent): Any? {
            return GenPagesIndexIndex.setup(component as GenPagesIndexIndex)
        }
    );
}, fun(instance, renderer): GenPagesIndexIndex {
    return GenPagesIndexIndex(instance, renderer)
});
val GenPagesPrivacyPrivacyClass = CreateVueComponent(GenPagesPrivacyPrivacy::class.java, fun (): VueComponentOptions {
    return VueComponentOptions(
        type = "page",
        name = "",
        inheritAttrs = GenPagesPrivacyPrivacy.inheritAttrs,
        inject = GenPagesPrivacyPrivacy.inject,
        props = GenPagesPrivacyPrivacy.props,
        propsNeedCastKeys = GenPagesPrivacyPrivacy.propsNeedCastKeys,
        emits = GenPagesPrivacyPrivacy.emits,
        components = GenPagesPrivacyPrivacy.components,
        styles = GenPagesPrivacyPrivacy.styles,
        setup = fun(component: VueComponent): Any? {
            return GenPagesPrivacyPrivacy.setup(component as GenPagesPrivacyPrivacy)
        }
    );
}, fun(instance, renderer): GenPagesPrivacyPrivacy {
    return GenPagesPrivacyPrivacy(instance, renderer)
});
val GenPagesArcwebArcwebClass = CreateVueComponent(GenPagesArcwebArcweb::class.java, fun (): VueComponentOptions {
    return VueComponentOptions(
        type = "page",
        name = "",
        inheritAttrs = GenPagesArcwebArcweb.inheritAttrs,
        inject = GenPagesArcwebArcweb.inject,
        props = GenPagesArcwebArcweb.props,
        propsNeedCastKeys = GenPagesArcwebArcweb.propsNeedCastKeys,
        emits = GenPagesArcwebArcweb.emits,
        components = GenPagesArcwebArcweb.components,
        styles = GenPagesArcwebArcweb.styles,
        setup = fun(component: VueComponent): Any? {
            return GenPagesArcwebArcweb.setup(component as GenPagesArcwebArcweb)
        }
    );
}, fun(instance, renderer): GenPagesArcwebArcweb {
    return GenPagesArcwebArcweb(instance, renderer)
});
val GenComponentsDlnaCastPanelDlnaCastPanelClass = CreateVueComponent(GenComponentsDlnaCastPanelDlnaCastPanel::class.java, fun (): VueComponentOptions {
    return VueComponentOptions(
        type = "component",
        name = "",
        inheritAttrs = GenComponentsDlnaCastPanelDlnaCastPanel.inheritAttrs,
        inject = GenComponentsDlnaCastPanelDlnaCastPanel.inject,
        props = GenComponentsDlnaCastPanelDlnaCastPanel.props,
        propsNeedCastKeys = GenComponentsDlnaCastPanelDlnaCastPanel.propsNeedCastKeys,
        emits = GenComponentsDlnaCastPanelDlnaCastPanel.emits,
        components = GenComponentsDlnaCastPanelDlnaCastPanel.components,
        styles = GenComponentsDlnaCastPanelDlnaCastPanel.styles,
        setup = fun(component: VueComponent): Any? {
            return GenComponentsDlnaCastPanelDlnaCastPanel.setup(component as GenComponentsDlnaCastPanelDlnaCastPanel)
        }
    );
}, fun(instance, renderer): GenComponentsDlnaCastPanelDlnaCastPanel {
    return GenComponentsDlnaCastPanelDlnaCastPanel(instance)
});
val GenPagesDlnaCastDlnaCastClass = CreateVueComponent(GenPagesDlnaCastDlnaCast::class.java, fun (): VueComponentOptions {
    return VueComponentOptions(
        type = "page",
        name = "",
        inheritAttrs = GenPagesDlnaCastDlnaCast.inheritAttrs,
        inject = GenPagesDlnaCastDlnaCast.inject,
        props = GenPagesDlnaCastDlnaCast.props,
        propsNeedCastKeys = GenPagesDlnaCastDlnaCast.propsNeedCastKeys,
        emits = GenPagesDlnaCastDlnaCast.emits,
        components = GenPagesDlnaCastDlnaCast.components,
        styles = GenPagesDlnaCastDlnaCast.styles,
        setup = fun(component: VueComponent): Any? {
            return GenPagesDlnaCastDlnaCast.setup(component as GenPagesDlnaCastDlnaCast)
        }
    );
}, fun(instance, renderer): GenPagesDlnaCastDlnaCast {
    return GenPagesDlnaCastDlnaCast(instance, renderer)
});
/**
 * Launch page description whose url and style match the index route that definePageRoutes pushes.
 */
val __uniLaunchPage: Map<String, Any?> = _uM("url" to "pages/index/index", "style" to _uM("navigationStyle" to "custom", "backgroundColor" to "#ffffff"));
var hasWechatRegistered: Boolean = false
/**
 * Changed only by onExternalAudioActivity, which ignores repeated reports of the same state, so
 * the pausing there runs once for each start of external audio.
 */
var externalAudioActive = false; // 当前是否有外部音频占用
/**
 * Guard for ensureAudioActivityMonitor; it is set to true before the native calls, so every later
 * call returns at once.
 */
var audioMonitorEnsured = false; // 音频焦点监听是否已确保初始化
// 播放穿透标记：true=用户明确暂停（外部不自动恢复），false=外部打断触发
var ttsUserPaused = false;
// 独立的 native 回调
var _ttsReadyFn: (() -> Unit)? = null
/**
 * Bridge callbacks set together by setTtsBridgeCallbacks; the native TTS callbacks in
 * initTtsPlayer call them through ?.invoke, so a null entry is simply skipped.
 */
var _ttsFailedFn: ((errorMsg: String) -> Unit)? = null
var _ttsClearPendingFn: (() -> Unit)? = null
var _ttsItemChangedFn: ((index: Number, itemId: String) -> Unit)? = null
/**
 * Casting state; setActiveCast and clearActiveCast always change this flag and activeDevice
 * together, so the flag is true exactly while a device is stored through them.
 */
var castingActive: Boolean = false
/**
 * Exposed as a plain JVM field, so Java-side code can read it without a getter.
 */
@JvmField
var activeDevice: DlnaDevice? = null
fun isM3u8Url(url: String): Boolean {
    return url.toLowerCase().indexOf(".m3u8") >= 0;
}
/**
 * Sets white bar content on the same red background that defineAppConfig uses for the global
 * navigation bar.
 */
fun setStatusBarLight() {
    uni_setNavigationBarColor(SetNavigationBarColorOptions(
        frontColor = "#ffffff",
        backgroundColor = "#e42417"
    ));
}
// 设置状态栏为 dark 风格（深色内容，白色背景）
fun setStatusBarDark() {
    uni_setNavigationBarColor(SetNavigationBarColorOptions(
        frontColor = "#000000",
        backgroundColor = "#ffffff"
    ));
}
/**
 * Reads the bottom safe-area inset from a synchronous system info call; nothing is cached, so each
 * call queries again.
 */
fun getSafeBottom(): Number {
    val systemInfo = uni_getSystemInfoSync();
    return systemInfo.safeAreaInsets.bottom;
}
// 获取全局数据
fun getGlobalData(): UTSJSONObject? {
    return currentGlobalData;
}
/**
 * Stores the reference itself, so later changes made to the passed object are seen by every getter
 * here.
 */
fun setGlobalData(globalData: UTSJSONObject) {
    currentGlobalData = globalData;
}
fun readStoredUserInfo(): UTSJSONObject? {
    // The result is a stored object, a string that parses to an object, or null.
    while(true){
        // The while(true) only gives a block that can be left with break; every path returns or
        // breaks on its first pass.
        val raw = uni_getStorageSync("userInfo");
        if (raw is UTSJSONObject) {
            return raw;
        }
        if (UTSAndroid.`typeof`(raw) == "string") {
            // An empty stored string returns null without any parsing.
            if (raw == "") {
                break;
            }
            // Invalid JSON is caught and becomes null; valid JSON that is not an object, such as
            // "[1]" or "5", also falls through to null.
            val parsed = try {
                JSON.parse(raw as String);
            }
            catch (e: Throwable) {
                null;
            }
            if (parsed is UTSJSONObject) {
                return parsed;
            }
        }
        break;
    }
    return null;
}
// 兼容历史调用，返回当前页面缓存的 API 基础配置。
fun getApiBaseUrl(): String {
    // Returns an empty string when there is no global data or no apiBaseUrl entry.
    val gd = getGlobalData();
    if (gd != null && gd.get("apiBaseUrl") != null) {
        return gd.get("apiBaseUrl").toString_number_nullable(10);
    }
    return "";
}
// 预处理 headers 中的 User-Agent
fun createRequestHeaders(extraHeaders: UTSJSONObject? = null): UTSJSONObject {
    // Copies every extra header first and sets User-Agent last, so {"User-Agent":"x","A":"1"}
    // yields A=1 and the app agent string; a null argument gives only the agent header.
    var headers = _uO();
    if (extraHeaders != null) {
        val keys = UTSJSONObject.keys(extraHeaders);
        var i: Number = 0;
        while(i < keys.length){
            val key = keys[i];
            headers.set(key, extraHeaders.get(key));
            i++;
        }
    }
    headers.set("User-Agent", APP_REQUEST_USER_AGENT);
    return headers;
}
// 解码 URL（支持多次编码）
fun tryDecodeUrl(url: String): String {
    var result = url;
    var i = 0;
    while(i < 2){
        if (result.startsWith("http://") || result.startsWith("https://")) {
            break;
        }
        try {
            val decoded = decodeURIComponent(result);
            if (decoded != null && decoded != result) {
                result = decoded;
            } else {
                break;
            }
        }
        catch (e: Throwable) {
            break;
        }
        i++;
    }
    return result;
}
// 存储白名单域名列表
fun saveWhiteDomainList(domains: UTSArray<String>) {
    // Stored as an array value; getWhiteDomainList accepts it back only while storage still
    // returns an array.
    uni_setStorageSync(WHITE_DOMAIN_KEY, domains);
}
// 获取白名单域名列表
fun getWhiteDomainList(): UTSArray<String> {
    // A missing value, or any stored value that is not an array, gives an empty list, which
    // isDomainAllowed treats as allowing every URL.
    val stored = uni_getStorageSync(WHITE_DOMAIN_KEY);
    if (stored == null) {
        return _uA();
    }
    if (stored is UTSArray<*>) {
        return stored as UTSArray<String>;
    }
    return _uA();
}
// 校验 URL 域名是否在白名单中
fun isDomainAllowed(url: String): Boolean {
    val list = getWhiteDomainList();
    // An empty allow list permits every URL before any parsing, so here even a URL without a
    // scheme passes.
    if (numberEquals(list.length, 0)) {
        return true;
    }
    val decodedUrl = tryDecodeUrl(url);
    var host = "";
    if (decodedUrl.startsWith("https://")) {
        host = decodedUrl.substring(8);
    } else if (decodedUrl.startsWith("http://")) {
        host = decodedUrl.substring(7);
    } else {
        return false;
    }
    // The host ends at the first "/", "?", "#" or backslash, and user-info up to the last "@" is
    // dropped, so "https://a.example.com:x@b.com?.example.com" gives "b.com".
    var pathIndex = host.indexOfAny(charArrayOf('/', '?', '#', '\\'));
    if (pathIndex >= 0) {
        host = host.substring(0, pathIndex);
    }
    var atIndex = host.lastIndexOf("@");
    if (atIndex >= 0) {
        host = host.substring(atIndex + 1);
    }
    var colonIndex = host.indexOf(":");
    if (colonIndex >= 0) {
        host = host.substring(0, colonIndex);
    }
    if (host == "") {
        return false;
    }
    var i: Number = 0;
    while(i < list.length){
        val allowed = list[i];
        // Matches the exact host or a subdomain of it: with "example.com" allowed,
        // "news.example.com" passes through the "." prefix check while "badexample.com" does not.
        if (host == allowed || host.endsWith("." + allowed)) {
            return true;
        }
        i++;
    }
    return false;
}
// 保存加载提示语数组到 globalData（内存级，不依赖存储）
fun saveLoadingTips(tips: UTSArray<String>) {
    // Kept only in memory on the global data object; nothing is saved when global data is null.
    val gd = getGlobalData();
    if (gd != null) {
        gd.set("loadingTips", tips);
    }
}
// 获取加载提示语数组
fun getLoadingTips(): UTSArray<String> {
    // Returns an empty list when the global data, the entry, or an array value is missing.
    val gd = getGlobalData();
    if (gd == null) {
        return _uA();
    }
    val tips = gd.get("loadingTips");
    if (tips == null) {
        return _uA();
    }
    if (tips is UTSArray<*>) {
        return tips as UTSArray<String>;
    }
    return _uA();
}
// 保存启动页内容到本地存储（经 globalData 中的函数）
fun saveSplashCache(splashData: Any) {
    // Hands the data to a function stored under saveSplashCache in global data; if that entry is
    // absent, the call does nothing.
    val gd = getGlobalData();
    val fn = gd?.get("saveSplashCache") as ((splashData: Any) -> Unit)?;
    if (fn != null) {
        fn(splashData);
    }
}
// 从本地存储获取启动页内容（经 globalData 中的函数）
fun getSplashCache(): Any? {
    // Returns null both when no getSplashCache function is stored and when that function itself
    // returns null.
    val gd = getGlobalData();
    val fn = gd?.get("getSplashCache") as (() -> Any?)?;
    if (fn != null) {
        return fn();
    }
    return null;
}
// 向推送模块取客户端标识，存入 pushClientId，供 H5 的 getUserInfoWeb 和 getAppVersion 读取
fun savePushClientId() {
    // Asynchronous: the id is stored only in the success callback and failures are not handled
    // here, so pushClientId can stay unset.
    uni_getPushClientId(GetPushClientIdOptions(success = fun(res: GetPushClientIdSuccess) {
        uni_setStorageSync("pushClientId", res.cid);
    }));
}
// 检查用户信息（返回本地存储的用户信息）
fun checkUserInfo(isRedirect: Boolean): UTSJSONObject? {
    return readStoredUserInfo();
}
fun isValidUrl(url: String): Boolean {
    val urlPattern = UTSRegExp("^(http|https):\\/\\/[^ \"]+\$", "");
    return urlPattern.test(url);
}
fun isOnArcweb(): Boolean {
    // Looks only at the top of the page stack; an empty stack returns false.
    val pages = getCurrentPages();
    if (numberEquals(pages.length, 0)) {
        return false;
    }
    val top = pages[pages.length - 1];
    return top.route == "pages/arcweb/arcweb";
}
// 导航到 arcweb 页面
fun navToArcweb(url: String) {
    // At 9 or more pages the current page is replaced instead of pushed, so a link opened from a
    // 9-page stack keeps the depth at 9, while from 8 pages it grows to 9.
    val maxPageStackDepth = 9;
    val pages = getCurrentPages();
    // 统计页面栈中有独立 webview 的页面数（arcweb + index 都有自己的 webview）
    var webviewCount = 0;
    var i: Number = 0;
    // The webview count is only logged; the choice of route below depends on the total stack
    // length alone.
    while(i < pages.length){
        val route = pages[i].route;
        if (route == "pages/arcweb/arcweb" || route == "pages/index/index") {
            webviewCount = webviewCount + 1;
        }
        i++;
    }
    var curRoute = "none";
    if (pages.length > 0) {
        curRoute = pages[pages.length - 1].route;
    }
    console.log("[navToArcweb] 当前页面栈:", pages.length, "存活 webview:", webviewCount, "route=" + curRoute);
    // 页面栈达到 9 层时用 redirectTo 替换当前页
    if (pages.length >= maxPageStackDepth) {
        uni_redirectTo(RedirectToOptions(url = url, fail = fun(err: RedirectToFail){
            console.log("[navToArcweb] redirectTo 失败: " + err);
        }));
    } else {
        uni_navigateTo(NavigateToOptions(url = url, fail = fun(err: NavigateToFail){
            console.log("[navToArcweb] navigateTo 失败: " + err);
        }));
    }
}
// 全局导航详情
fun gobalNavToDetail(curl: String) {
    // Decodes the incoming link and then encodes it once, so the arcweb page receives it as one
    // curl query value even if it arrived doubly encoded.
    val url = tryDecodeUrl(curl);
    val target = "/pages/arcweb/arcweb" + "?curl=" + encodeURIComponent(url);
    navToArcweb(target);
}
fun parseIntentPayload(intentStr: String): UTSJSONObject {
    var result = _uO();
    try {
        val parts = intentStr.split(";");
        var i: Number = 0;
        while(i < parts.length){
            val part = parts[i];
            if (part.startsWith("S.")) {
                val equalIndex = part.indexOf("=");
                if (equalIndex > 2) {
                    val key = part.substring(2, equalIndex);
                    val value = decodeURIComponent(part.substring(equalIndex + 1));
                    result.set(key, value);
                }
            }
            i++;
        }
    }
    catch (e: Throwable) {}
    return result;
}
/**
 * Splits on "&" and then on the first "=", so "a=1&b=x%3Dy&c" gives a "1" and b "x=y" and skips c;
 * a repeated key keeps its last value, and a throw returns the entries read so far.
 */
fun parseQueryString(str: String): UTSJSONObject {
    var result = _uO();
    try {
        val parts = str.split("&");
        var i: Number = 0;
        while(i < parts.length){
            val part = parts[i];
            val eqIndex = part.indexOf("=");
            if (eqIndex > -1) {
                val key = part.substring(0, eqIndex);
                val value = decodeURIComponent(part.substring(eqIndex + 1));
                result.set(key, value);
            }
            i++;
        }
    }
    catch (e: Throwable) {}
    return result;
}
// 处理推送/deeplink 消息，解析 payload 中的 curl 参数并直接跳转
fun handlePushQuery(query: Any) {
    // Any failure, including a query that is not a JSON object, is caught and nothing happens.
    try {
        val rawQuery = query as UTSJSONObject;
        var payloadObj = _uO();
        val payload = rawQuery.get("payload");
        if (payload != null) {
            // A string payload is tried as an intent string, then as JSON, then as a query string;
            // other non-object values are passed through JSON to get an object, and an empty "{}"
            // result is ignored.
            if (UTSAndroid.`typeof`(payload) == "string") {
                val payloadStr = payload as String;
                if (payloadStr.startsWith("intent:")) {
                    payloadObj = parseIntentPayload(payloadStr);
                } else {
                    try {
                        payloadObj = JSON.parse(payloadStr) as UTSJSONObject;
                    }
                    catch (e: Throwable) {
                        payloadObj = parseQueryString(payloadStr);
                    }
                }
            } else if (payload is UTSJSONObject) {
                payloadObj = payload;
            } else {
                try {
                    val payloadJson = JSON.stringify(payload);
                    if (payloadJson != null && payloadJson != "" && payloadJson != "{}") {
                        val parsed = JSON.parse(payloadJson);
                        if (parsed is UTSJSONObject) {
                            payloadObj = parsed;
                        }
                    }
                }
                catch (e: Throwable) {}
            }
        }
        // Lookup order is payload curl, payload url, top-level curl, top-level url; the first
        // non-empty one is opened, and the ones after it are not read.
        var curl = payloadObj.get("curl") as String?;
        val urlFallback = payloadObj.get("url") as String?;
        if (curl == null || curl == "") {
            curl = urlFallback;
        }
        if (curl != null && curl != "") {
            gobalNavToDetail(curl);
            return;
        }
        var topCurl = rawQuery.get("curl") as String?;
        val topUrlFallback = rawQuery.get("url") as String?;
        if (topCurl == null || topCurl == "") {
            topCurl = topUrlFallback;
        }
        if (topCurl != null && topCurl != "") {
            gobalNavToDetail(topCurl);
        }
    }
    catch (e: Throwable) {}
}
// 统一停止所有播放：mp3 + tts + 通知栏
fun stopBgAudio() {
    // Both players are read from global data; with no global data, only the background audio
    // manager is reset.
    val gd = getGlobalData();
    val _tts = gd?.get("ttsPlayer") as TtsPlayer?;
    // TTS is stopped while it speaks, paused or not: pausing leaves isSpeaking true.
    if (_tts != null && _tts.isSpeaking) {
        ttsStop();
    }
    val bgAudioManager = uni_getBackgroundAudioManager();
    if (bgAudioManager.src != "" && bgAudioManager.src != null) {
        // 暂时切到空音轨 → stop → 清空 src
        bgAudioManager.src = "/static/empty3secs.mp3";
        bgAudioManager.stop();
        // Clearing src makes a later call skip the reset branch above, while title and cover are
        // cleared on every call.
        bgAudioManager.src = "";
    }
    bgAudioManager.title = "";
    bgAudioManager.coverImgUrl = "";
    // Only the flags are cleared here; the mp3 playlist and current item stay, so speakTtsPlaylist
    // clears them itself after calling this.
    val player = gd?.get("audioPlayer") as AudioPlayer?;
    if (player != null) {
        player.isPlaying = false;
        player.showPlayer = false;
    }
    // The cancel function is looked up under the key cancleBgAudioNofi, and nothing is cancelled
    // when that entry is missing.
    val cancelNotificationFn = gd?.get("cancleBgAudioNofi") as (() -> Unit)?;
    if (cancelNotificationFn != null) {
        cancelNotificationFn();
    }
}
// 全局音频播放器初始化（存在 GenUniApp globalData 上）
fun initAudioPlayer(): AudioPlayer {
    // Returns the existing player from global data; when global data is null the new player is not
    // stored, so each call builds and initializes another one.
    var gd = getGlobalData();
    var player = gd?.get("audioPlayer") as AudioPlayer?;
    if (player != null) {
        return player;
    }
    val audioPlayerMgr = uni_getBackgroundAudioManager();
    // 本地标识：用于区分用户主动暂停和外部音频打断暂停
    var audioUserPaused = false;
    // The functions below reach the player through the captured variable and return early while it
    // is null; audioUserPaused is shared by them and is read only in log output.
    player = AudioPlayer(playlist = _uA(), currentIndex = 0, isPlaying = false, audioManager = audioPlayerMgr, showPlayer = false, currentAudio = AudioItem(src = "", title = "", cover = ""), init = fun(){
        if (player == null) return;
        val p = player!!;
        // Manager events keep isPlaying in step with the audio manager; an ended track moves on
        // through next, which wraps to the first item.
        p.audioManager.onPlay(fun(_){
            console.log("[audioPlayer] event=onPlay");
            p.isPlaying = true;
        });
        p.audioManager.onPause(fun(_){
            console.log("[audioPlayer] event=onPause, audioUserPaused=", audioUserPaused, "externalActive=", externalAudioActive);
            p.isPlaying = false;
        });
        p.audioManager.onEnded(fun(_){
            console.log("[audioPlayer] event=onEnded");
            p.isPlaying = false;
            p.next();
        });
        p.audioManager.onStop(fun(_){
            console.log("[audioPlayer] event=onStop, audioUserPaused=", audioUserPaused);
            p.isPlaying = false;
        });
        p.audioManager.onError(fun(err){
            console.log("[audioPlayer] event=onError");
            p.isPlaying = false;
        });
        // 后台播放控件支持：上一首 / 下一首
        p.audioManager.onPrev(fun(_){
            p.prev();
        });
        p.audioManager.onNext(fun(_){
            p.next();
        });
    }, setPlaylist = fun(list){
        if (player == null) return;
        player!!.playlist = list;
    }, playItem = fun(index){
        if (player == null) return;
        val p = player!!;
        // Out-of-range indexes, including every index on an empty playlist, are ignored before any
        // side effect.
        if (index < 0 || index >= p.playlist.length) return;
        // 确保音频焦点监听已启动
        ensureAudioActivityMonitor();
        // 播放 mp3 前：若 TTS 正在播放或有播放列表，先停止 TTS
        val _tts = (getGlobalData())?.get("ttsPlayer") as TtsPlayer?;
        // TTS is stopped and its list cleared if it is speaking or merely holds a playlist, which
        // keeps mp3 and TTS from playing together.
        if (_tts != null && (_tts.isSpeaking || _tts.playlist.length > 0)) {
            console.log("[playerPlayItem] stop & clear tts before mp3 play");
            ttsStop();
            ttsClearPlaylist();
        }
        p.currentIndex = index;
        p.currentAudio = p.playlist[index];
        val title = p.currentAudio.title;
        val artist = if (p.currentAudio.artist != null && p.currentAudio.artist!!.length > 0) p.currentAudio.artist!! else "未知艺术家";
        val cover = if (p.currentAudio.cover.length > 0) p.currentAudio.cover else "https://static.example/app/appAvatar_default.png";
        // A non-empty url wins over src; play() uses the same rule to find items already in the
        // list.
        val audioSrc = if (p.currentAudio.url != null && p.currentAudio.url!!.length > 0) p.currentAudio.url!! else p.currentAudio.src;
        console.log("[playerPlayItem] index=", index, "audioSrc=", audioSrc);
        p.audioManager.title = title;
        p.audioManager.singer = artist;
        p.audioManager.coverImgUrl = cover;
        audioUserPaused = false;
        // HLS streams are played with caching off and other sources over http with caching on;
        // both settings are made before src is assigned and play is called.
        if (isM3u8Url(audioSrc)) {
            p.audioManager.protocol = "hls";
            p.audioManager.cache = false;
        } else {
            p.audioManager.protocol = "http";
            p.audioManager.cache = true;
        }
        p.audioManager.src = audioSrc;
        p.audioManager.play();
        p.showPlayer = true;
        p.isPlaying = true;
    }, togglePlay = fun(){
        if (player == null) return;
        val p = player!!;
        if (p.isPlaying) {
            p.audioManager.pause();
            p.isPlaying = false;
            audioUserPaused = true;
        } else {
            p.audioManager.play();
            p.isPlaying = true;
            audioUserPaused = false;
        }
    }, prev = fun(){
        if (player == null) return;
        val p = player!!;
        // Wraps around: with three items, prev from index 0 plays index 2; on an empty list the
        // index becomes -1 and playItem ignores it.
        var prevIndex = p.currentIndex - 1;
        if (prevIndex < 0) {
            prevIndex = p.playlist.length - 1;
        }
        p.playItem(prevIndex); // 统一入口
    }, next = fun(){
        if (player == null) return;
        val p = player!!;
        // Wraps to 0 past the end: with three items, next from 2 plays 0; on an empty list index 0
        // is out of range and nothing plays.
        var nextIndex = p.currentIndex + 1;
        if (nextIndex >= p.playlist.length) {
            nextIndex = 0;
        }
        p.playItem(nextIndex); // 统一入口
    }, play = fun(item){
        if (player == null) return;
        val p = player!!;
        // Items with no url and an empty src are ignored.
        val audioSrc = if (item.url != null && item.url!!.length > 0) item.url!! else item.src;
        if (audioSrc == "") return;
        var trackIndex: Number = -1;
        var i: Number = 0;
        // Looks for an existing entry by its effective source, so the same track is not added
        // twice.
        while(i < p.playlist.length){
            val s = if (p.playlist[i].url != null && p.playlist[i].url!!.length > 0) p.playlist[i].url!! else p.playlist[i].src;
            if (s == audioSrc) {
                trackIndex = i;
                break;
            }
            i++;
        }
        if (trackIndex >= 0) {
            p.playItem(trackIndex); // 已在列表，统一走 playItem
        } else {
            if (numberEquals(p.playlist.length, 0)) {
                p.playlist.push(item);
                p.playItem(0); // 统一调 playItem
            } else {
                // A new track is inserted right after the current one: with [A,B,C] and
                // currentIndex 1, D goes to index 2 giving [A,B,D,C], and playback jumps to it.
                val insertIndex = p.currentIndex + 1;
                p.playlist.splice(insertIndex, 0, item);
                p.playItem(insertIndex); // 统一调 playItem
            }
        }
    }, markUserStopped = fun(){
        // 标记为用户主动停止，防止外部打断触发自动恢复
        audioUserPaused = true;
    });
    // init runs before the player is stored or returned, because it attaches the manager event
    // handlers that keep isPlaying current.
    player.init();
    gd?.set("audioPlayer", player);
    return player;
}
// 全局 TTS 初始化
fun initTtsPlayer(): TtsPlayer {
    // Same caching rule as initAudioPlayer: one player per global data object, and the native init
    // below runs only when none is stored.
    var gd = getGlobalData();
    var player = gd?.get("ttsPlayer") as TtsPlayer?;
    if (player != null) {
        return player;
    }
    player = TtsPlayer(isSpeaking = false, isPaused = false, currentText = "", currentTitle = "", currentSegment = 0, totalSegments = 0, currentMs = 0, totalMs = 0, playlist = _uA(), currentIndex = 0, currentItemId = "", playlistMode = false);
    // The native callbacks below update the shared player; onStart also calls the ready bridge
    // callback after marking speech as started.
    ttsInit(TtsCallbacks(onStart = fun(){
            console.log("[ttsPlayer] onStart, isSpeaking=", player.isSpeaking);
            player.isSpeaking = true;
            player.isPaused = false;
            _ttsReadyFn?.invoke();
        }, onDone = fun(){
            console.log("[ttsPlayer] onDone, isSpeaking=", player.isSpeaking, "playlistMode=", player.playlistMode, "idx=", player.currentIndex, "total=", player.playlist.length);
            // State is reset only while isSpeaking is true, so a repeated done, stop or error
            // callback does nothing. For stop and error, only the first one reaches the bridge
            // callback.
            if (player.isSpeaking) {
                player.isSpeaking = false;
                player.isPaused = false;
                player.currentText = "";
                player.currentTitle = "";
                player.currentSegment = 0;
                player.totalSegments = 0;
                player.currentMs = 0;
                player.totalMs = 0;
            }
        }, onPause = fun(){
            player.isPaused = true;
        }, onResume = fun(){
            player.isPaused = false;
        }, onStop = fun(){
            console.log("[ttsPlayer] onStop, isSpeaking=", player.isSpeaking);
            if (player.isSpeaking) {
                player.isSpeaking = false;
                player.isPaused = false;
                player.currentText = "";
                player.currentTitle = "";
                player.currentSegment = 0;
                player.totalSegments = 0;
                player.currentMs = 0;
                player.totalMs = 0;
                _ttsClearPendingFn?.invoke();
            }
        }, onError = fun(errorMsg: String){
            if (player.isSpeaking) {
                console.log("[ttsPlayer] error:", errorMsg);
                player.isSpeaking = false;
                player.isPaused = false;
                player.currentText = "";
                player.currentTitle = "";
                player.currentSegment = 0;
                player.totalSegments = 0;
                player.currentMs = 0;
                player.totalMs = 0;
                _ttsFailedFn?.invoke(errorMsg);
            }
        }, onProgress = fun(current: Number, total: Number){
            // Native progress values are copied into both the segment fields and the millisecond
            // fields.
            player.currentSegment = current;
            player.totalSegments = total;
            player.currentMs = current;
            player.totalMs = total;
        }, onNextItem = fun(){
            ttsGotoNext();
        }, onPrevItem = fun(){
            ttsGotoPrev();
        }));
    // 注册 native → Vue bridge emitter
    ttsSetItemChangedEmitter(fun(index: Number, itemId: String){
        // 同步当前播放项状态
        val p = initTtsPlayer();
        // An index outside the current playlist leaves the player state untouched but is still
        // passed on to the bridge callback.
        if (index >= 0 && index < p.playlist.length) {
            p.currentIndex = index;
            p.currentItemId = p.playlist[index].itemId;
            p.currentText = p.playlist[index].text;
            p.currentTitle = p.playlist[index].title;
            p.currentSegment = 0;
            p.totalSegments = 0;
            p.currentMs = 0;
            p.totalMs = 0;
        }
        _ttsItemChangedFn?.invoke(index, if (itemId != "") p.currentItemId else itemId);
    });
    gd?.set("ttsPlayer", player);
    return player;
}
/**
 * Pauses only an mp3 that is playing, and sets no user-paused mark.
 */
fun pauseMp3ForExternal() {
    var gd = getGlobalData();
    val mp3 = gd?.get("audioPlayer") as AudioPlayer?;
    if (mp3 != null && mp3.isPlaying) {
        mp3.audioManager.pause();
        // 同步更新播放状态
        mp3.isPlaying = false;
        console.log("[audioMonitor] mp3 paused due to external audio");
    }
}
fun onExternalAudioActivity(active: Boolean) {
    console.log("[audioMonitor] external audio active=", active, "prev=", externalAudioActive, "ttsUserPaused=", ttsUserPaused);
    // Repeated reports of the same state return here, so a second "active" report does not pause
    // again.
    if (active == externalAudioActive) {
        return;
    }
    externalAudioActive = active;
    var gd = getGlobalData();
    val player = gd?.get("ttsPlayer") as TtsPlayer?;
    if (active) {
        // 外部音频开始：若 TTS 正在播放且用户未主动暂停，则暂停播放
        if (player != null && player.isSpeaking && !ttsUserPaused) {
            // ttsPause is skipped when TTS is already paused, so a pause is not sent twice.
            if (!player.isPaused) {
                ttsPause();
            }
            console.log("[audioMonitor] tts marked paused due to external audio");
        }
        // mp3 也一并暂停
        pauseMp3ForExternal();
    } else {
        // 外部音频结束
        console.log("[audioMonitor] external released, keep paused (no auto-resume)");
    }
}
// 确保音频焦点监听已启动（只初始化一次）
fun ensureAudioActivityMonitor() {
    // Returns at once after the first call; the flag is set before the native calls are made.
    if (audioMonitorEnsured) {
        return;
    }
    audioMonitorEnsured = true;
    ttsSetAudioActivityCallback(fun(active: Boolean){
        onExternalAudioActivity(active);
    });
    ttsStartAudioActivityMonitor();
    console.log("[audioMonitor] ensureAudioActivityMonitor done");
}
/**
 * Clears the user-paused mark, so external audio can again pause TTS that starts later.
 */
fun stopTts() {
    ttsUserPaused = false;
    ttsStop();
}
/**
 * Reports whether the app is exempt from battery optimization; speakTtsPlaylist only logs a
 * warning when it is not.
 */
fun ttsCheckBatteryOptimization(): Boolean {
    return ttsIsIgnoringBatteryOptimizations();
}
/**
 * Marks the pause as made by the user, so onExternalAudioActivity leaves TTS alone while external
 * audio plays.
 */
fun pauseTts() {
    ttsUserPaused = true;
    ttsPause();
}
/**
 * Clears the mark, so external audio can pause the resumed speech.
 */
fun resumeTts() {
    ttsUserPaused = false;
    ttsResume();
}
// --- TTS Native 回调桥接 ---
fun notifyTtsItemChanged(index: Number, itemId: String) {
    // Forwards to the bridge callback only; no player state changes here.
    _ttsItemChangedFn?.invoke(index, itemId);
}
/**
 * Replaces all four callbacks at once, so passing null for one removes it.
 */
fun setTtsBridgeCallbacks(readyFn: (() -> Unit)?, failedFn: ((errorMsg: String) -> Unit)?, clearPendingFn: (() -> Unit)?, itemChangedFn: ((index: Number, itemId: String) -> Unit)?) {
    _ttsReadyFn = readyFn;
    _ttsFailedFn = failedFn;
    _ttsClearPendingFn = clearPendingFn;
    _ttsItemChangedFn = itemChangedFn;
}
// 内部调用：只更新播放状态，不调用 ttsGotoItem/ttsStop，不触发任何 TTS API 回调形成递归
fun playTtsItemInternal(player: TtsPlayer, index: Number) {
    // Ignores out-of-range indexes; otherwise it copies the item's fields into the player and
    // zeroes the progress fields.
    if (index < 0 || index >= player.playlist.length) {
        return;
    }
    val item = player.playlist[index];
    player.currentIndex = index;
    player.currentItemId = item.itemId;
    player.currentText = item.text;
    player.currentTitle = item.title;
    player.currentSegment = 0;
    player.totalSegments = 0;
    player.currentMs = 0;
    player.totalMs = 0;
}
/**
 * TTS and mp3 are kept exclusive. The steps run in order: start the monitor, stop and clear mp3,
 * filter the items, set state, and only then hand the list to native, whose speak replaces any
 * current TTS (a stop here would send a stop event that resets the new item's state and drops the
 * pending bridge callback).
 */
fun speakTtsPlaylist(items: UTSArray<TtsItem>, startIndex: Number) {
    // An empty input returns before any side effect; the monitor start, mp3 stop and playlist
    // clear below all happen before the filtering.
    if (numberEquals(items.length, 0)) return;
    console.log("[ttsPlayer] speakTtsPlaylist entered, itemCount=", items.length, "startIndex=", startIndex);
    // 播放 TTS 前：确保音频焦点监听已启动
    ensureAudioActivityMonitor();
    // 重置用户暂停标记：新播放内容默认允许外部打断自动暂停
    ttsUserPaused = false;
    // 检查后台电池优化权限（未授予时切后台可能被系统暂停）
    val isIgnoringBattery = ttsIsIgnoringBatteryOptimizations();
    if (!isIgnoringBattery) {
        console.warn("[ttsPlayer] battery optimization NOT ignored, background playback may freeze");
    }
    // 播放 TTS 前：若 mp3 有播放列表或正在播放，先停止并清空 mp3（互斥）
    var gd = getGlobalData();
    val _mp3 = gd?.get("audioPlayer") as AudioPlayer?;
    if (_mp3 != null && (_mp3.playlist.length > 0 || _mp3.isPlaying)) {
        console.log("[ttsPlayer] clear mp3 playlist before tts");
        // The mp3 player is marked as stopped by the user before stopBgAudio; the mark shows in
        // its pause and stop logs.
        _mp3.markUserStopped();
        // stopBgAudio also stops TTS if it is speaking, before the mp3 list is emptied below.
        stopBgAudio(); // 统一停止（含 TTS 检查）
        _mp3.playlist = _uA();
        _mp3.currentIndex = 0;
        _mp3.currentAudio = AudioItem(src = "", title = "", cover = "");
    }
    val player = initTtsPlayer();
    // The previous TTS list is cleared before the new one is set, leaving playlistMode false until
    // the new list is ready.
    ttsClearPlaylist();
    // 过滤空文本项
    var validItems = _uA<TtsItem>();
    var i: Number = 0;
    while(i < items.length){
        val item = items[i];
        if (item.text.length == 0) {
            i++;
            continue;
        }
        validItems.push(TtsItem(text = item.text, title = item.title, cover = item.cover, voiceId = item.voiceId, itemId = item.itemId));
        i++;
    }
    // If every item had empty text, the function returns here after the TTS list and any mp3
    // playlist were already cleared.
    if (numberEquals(validItems.length, 0)) {
        return;
    }
    // 设置播放列表
    player.playlist = validItems;
    // Playlist mode is what lets ttsGotoIndex, ttsGotoPrev and ttsGotoNext act on this list.
    player.playlistMode = true;
    // 跳转到起始项（只更新状态，不调用 ttsGotoItem，避免触发递归）
    var fromIndex = startIndex;
    // startIndex is checked against the filtered list: for texts ["a","","b"] with startIndex 2,
    // the filtered list has two items, so playback starts at 0.
    if (fromIndex < 0 || fromIndex >= validItems.length) {
        fromIndex = 0;
    }
    playTtsItemInternal(player, fromIndex);
    // 从 validItems 构建 texts / metas 并发送给 native
    var texts = _uA<String>();
    // texts and metas are built in the same order, so index k of each describes validItems[k].
    var metas = _uA<TtsMeta>();
    var k: Number = 0;
    while(k < validItems.length){
        val item = validItems[k];
        val meta = TtsMeta(title = item.title, cover = item.cover, voiceId = item.voiceId);
        texts.push(item.text);
        metas.push(meta);
        k++;
    }
    // 发送到 native
    ttsSpeakPlaylist(texts, metas, fromIndex);
}
/**
 * Sets the player state before telling native, then reports the new index and item id to the
 * bridge callback.
 */
fun ttsGotoIndex(index: Number) {
    val player = initTtsPlayer();
    if (!player.playlistMode || numberEquals(player.playlist.length, 0)) return;
    // Does nothing outside playlist mode or for an out-of-range index.
    if (index < 0 || index >= player.playlist.length) return;
    // 显式切换：清除用户暂停标记
    ttsUserPaused = false;
    // 更新播放状态
    playTtsItemInternal(player, index);
    // 通知 native 跳转到新索引
    ttsGotoItem(index);
    notifyTtsItemChanged(player.currentIndex, player.currentItemId);
}
/**
 * Wraps backwards: from index 0 in a three-item list it goes to 2, and ttsGotoIndex then clears
 * the user-paused mark.
 */
fun ttsGotoPrev() {
    val player = initTtsPlayer();
    if (!player.playlistMode || numberEquals(player.playlist.length, 0)) return;
    var prevIdx = player.currentIndex - 1;
    if (prevIdx < 0) {
        prevIdx = player.playlist.length - 1;
    }
    ttsGotoIndex(prevIdx);
}
/**
 * Wraps forwards: from the last index it returns to 0.
 */
fun ttsGotoNext() {
    val player = initTtsPlayer();
    if (!player.playlistMode || numberEquals(player.playlist.length, 0)) return;
    var nextIdx = player.currentIndex + 1;
    if (nextIdx >= player.playlist.length) {
        nextIdx = 0;
    }
    ttsGotoIndex(nextIdx);
}
/**
 * Clears only the player's playlist state and leaves native speech running; callers stop native
 * speech separately where needed.
 */
fun ttsClearPlaylist() {
    val player = initTtsPlayer();
    player.playlist = _uA();
    player.currentIndex = 0;
    player.currentItemId = "";
    player.playlistMode = false;
}
/**
 * Returns the player's own list object, so changes to it change the player's playlist.
 */
fun ttsGetPlaylist(): UTSArray<TtsItem> {
    val player = initTtsPlayer();
    return player.playlist;
}
fun ttsGetCurrentIndex(): Number {
    val player = initTtsPlayer();
    return player.currentIndex;
}
// 应用灰度滤镜：用户偏好优先，否则跟随服务端配置
fun applyGrayFilter() {
    // getBoolean gives null for a missing key, so a user preference wins whenever it is set: user
    // false with server true gives false, while no user entry falls back to the server value,
    // which is false when missing.
    var gd = getGlobalData();
    val serverGray = gd?.getBoolean("serverGrayFilter") == true;
    val shouldActivate = gd?.getBoolean("userGrayPreference") ?: serverGray;
    gd?.set("grayFilterActive", shouldActivate);
    if (shouldActivate) {
        uts.sdk.modules.`xbGrayU`.setWindowGrayEffecct(1.0);
    } else {
        uts.sdk.modules.`xbGrayU`.setWindowGrayEffecct(0.0);
    }
}
/**
 * These three getters return false or an empty string when global data or the TTS player is
 * absent.
 */
fun ttsIsSpeaking(gd: UTSJSONObject?): Boolean {
    if (gd == null) return false;
    val p = gd.get("ttsPlayer") as TtsPlayer?;
    if (p == null) return false;
    return p.isSpeaking;
}
fun ttsIsPaused(gd: UTSJSONObject?): Boolean {
    if (gd == null) return false;
    val p = gd.get("ttsPlayer") as TtsPlayer?;
    if (p == null) return false;
    return p.isPaused;
}
fun ttsCurrentTitle(gd: UTSJSONObject?): String {
    if (gd == null) return "";
    val p = gd.get("ttsPlayer") as TtsPlayer?;
    if (p == null) return "";
    return p.currentTitle;
}
// --- 通知权限检查（静默提示） ---
// 检查设备通知权限是否已开启
fun isNotificationEnabled(): Boolean {
    // With no activity, or if the system call throws, notifications count as enabled, so no prompt
    // is shown.
    val activity = UTSAndroid.getUniActivity();
    if (activity == null) return true;
    return try {
        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;
        notificationManager.areNotificationsEnabled();
    }
    catch (e: Throwable) {
        true;
    }
}
// 检查通知权限并在未开启时冷却提示一次
fun checkAndPromptNotificationPermission() {
    if (isNotificationEnabled()) {
        return;
    }
    // A stored value that is not a number is read as 0, so the prompt shows at once.
    val lastPromptTime = uni_getStorageSync(LAST_PROMPT_KEY).let check@{ v -> if (UTSAndroid.`typeof`(v) == "number") return@check v as Number; return@check 0 };
    val now = Date.now();
    // The time is saved before the dialog opens, so choosing the cancel button still starts the
    // seven-day cooldown.
    if (now - lastPromptTime >= PROMPT_INTERVAL) {
        uni_setStorageSync(LAST_PROMPT_KEY, now);
        uni_showModal(ShowModalOptions(
            title = "开启消息通知",
            content = "为了及时接收示例应用的最新资讯和推送消息，请在设置中开启通知权限。",
            confirmText = "去设置",
            cancelText = "暂不",
            success = fun(res) {
                if (res.confirm) {
                    openNotificationSettings();
                }
            }
        ));
    }
}
// 跳转到当前应用通知设置页
fun openNotificationSettings() {
    // Does nothing without an activity; the package extra selects this app's own page in the
    // notification settings screen.
    val activity = UTSAndroid.getUniActivity();
    if (activity == null) return;
    val intent = Intent();
    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.startActivity(intent);
}
/**
 * Marks casting active with this device; a later call replaces the stored device.
 */
fun setActiveCast(device: DlnaDevice) {
    activeDevice = device;
    castingActive = true;
}
fun clearActiveCast() {
    activeDevice = null;
    castingActive = false;
}
fun getActiveDevice(): DlnaDevice? {
    return activeDevice;
}
fun isCastingActive(): Boolean {
    return castingActive;
}
/**
 * Wraps the new app in an object under the key app, which main reads back.
 */
fun createApp(): UTSJSONObject {
    val app = createSSRApp(GenAppClass);
    return _uO("app" to app);
}
/**
 * Style isolation, routes and app config are set up in this order, all before the app is mounted.
 */
fun main(app: UniNativeApp) {
    enableStyleIsolation();
    definePageRoutes();
    defineAppConfig();
    (createApp()["app"] as VueApp).mount(app, GenUniApp());
}
/**
 * Only the index route is marked isQuit, and it is also the entry page set in defineAppConfig.
 */
fun definePageRoutes() {
    __uniRoutes.push(UniPageRoute(path = "pages/index/index", component = GenPagesIndexIndexClass, meta = UniPageMeta(isQuit = true), style = _uM("navigationStyle" to "custom", "backgroundColor" to "#ffffff")));
    __uniRoutes.push(UniPageRoute(path = "pages/privacy/privacy", component = GenPagesPrivacyPrivacyClass, meta = UniPageMeta(isQuit = false), style = _uM("navigationStyle" to "custom", "backgroundColor" to "#f5f5f5")));
    __uniRoutes.push(UniPageRoute(path = "pages/arcweb/arcweb", component = GenPagesArcwebArcwebClass, meta = UniPageMeta(isQuit = false), style = _uM("navigationStyle" to "custom", "backgroundColor" to "#ffffff")));
    __uniRoutes.push(UniPageRoute(path = "pages/dlna-cast/dlna-cast", component = GenPagesDlnaCastDlnaCastClass, meta = UniPageMeta(isQuit = false), style = _uM("navigationStyle" to "custom", "backgroundColor" to "transparent")));
}
/**
 * No tab bar: the getter returns null and tabBar stores that result; ready is set last, after
 * every other field.
 */
fun defineAppConfig() {
    __uniConfig.entryPagePath = "/pages/index/index";
    __uniConfig.globalStyle = _uM("navigationBarTextStyle" to "white", "navigationBarTitleText" to "示例应用", "navigationBarBackgroundColor" to "#e42417", "backgroundColor" to "#ffffff");
    __uniConfig.getTabBarConfig = fun(): Map<String, Any?>? {
        return null;
    };
    __uniConfig.tabBar = __uniConfig.getTabBarConfig();
    __uniConfig.conditionUrl = "";
    __uniConfig.uniIdRouter = Map();
    __uniConfig.ready = true;
}
/**
 * Builds a string by XOR-ing each key code with the value code at the same index and joining the
 * resulting characters; the loop length follows keyCharCode.
 */
fun __decodeUniCloudSpaceList(): String {
    val keyCharCode = _uA<Number>(1686, 62373, 23612, 20386, 29271, 6000, 60134, 20641, 2065, 3385, 9302, 1425, 9338, 20099, 36844, 7089, 57961, 51257, 31942, 8057, 7086, 10386, 22080, 43275, 21234, 6452, 209, 56758, 27470, 55423, 52163, 34122, 15825, 43332, 47269, 23651, 44353, 35698, 19779, 28781, 17220, 3644, 27867, 32117, 942, 56303, 62773, 11369, 27701, 32465, 62140, 38264, 35468, 1732, 36506, 39817, 5901, 55813, 9657, 31624, 5530, 50243, 65185, 38617, 22225, 32190, 553, 58959, 5608, 9897, 63793, 44194, 34452, 34424, 39833, 7069, 36554, 9558, 53697, 23542, 2891, 5120, 48672, 33726, 13489, 20695, 26560, 12021, 63288, 3755, 23669, 9254, 38973, 47160, 53304, 758, 63271, 4823, 15690, 36295, 33206, 58469, 28081, 17105, 14691, 28433, 6630, 8127, 63679, 48473, 43359, 20924, 31897, 51370, 5999, 3368, 54845, 31384, 24517, 50859, 62170, 37985, 5374, 4567, 47100, 21281, 63776, 31908, 59249, 54564, 15283, 33948, 39122, 53616, 40227, 9649, 52353, 630, 40944, 39210, 7905, 34026, 36483, 54932, 63987, 14027, 60534, 30406, 2788, 8281, 48385, 61357, 49912, 22459, 51162, 37035, 2018, 13393, 30911, 46959, 4896, 38913, 1600, 15547, 62608, 17522, 55841, 37304, 33163, 15079, 4102, 5503, 48913, 3258, 34695, 22535, 53477, 60792, 30440, 44933, 25611, 9932, 62079, 19339, 21295, 47351);
    val valueCharCode = _uA<Number>(1741, 62430, 23582, 20434, 29221, 5919, 60048, 20680, 2165, 3420, 9252, 1459, 9280, 20129, 36749, 7133, 57856, 51264, 31923, 7959, 7052, 10430, 22114, 43384, 21122, 6485, 178, 56787, 27392, 55326, 52142, 34095, 15859, 43390, 47239, 23574, 44335, 35611, 19744, 28673, 17195, 3657, 27839, 32088, 924, 56283, 62788, 11357, 27671, 32509, 62110, 38155, 35580, 1701, 36601, 39916, 5956, 55905, 9627, 31666, 5560, 50222, 65233, 38644, 22195, 32221, 529, 58926, 5597, 9872, 63824, 44228, 34489, 34380, 39849, 7164, 36527, 9595, 53749, 23443, 2938, 5217, 48653, 33759, 13446, 20705, 26611, 11992, 63244, 3741, 23574, 9233, 38920, 47104, 53257, 704, 63302, 4833, 15737, 36339, 33172, 58441, 28051, 17074, 14607, 28536, 6531, 8145, 63691, 48394, 43322, 20959, 31979, 51407, 5915, 3338, 54791, 31418, 24451, 50924, 62094, 37930, 5260, 4540, 47052, 21361, 63856, 31998, 59160, 54610, 15298, 34026, 39147, 53553, 40315, 9707, 52435, 572, 40897, 39245, 7900, 34007, 36513, 54968, 63953, 13998, 60440, 30370, 2708, 8246, 48488, 61379, 49804, 22425, 51168, 37001, 1930, 13349, 30923, 46879, 4947, 38971, 1647, 15508, 62705, 17410, 55880, 37270, 33253, 14978, 4222, 5387, 48959, 3288, 34804, 22647, 53380, 60680, 30360, 44971, 25704, 9891, 61970, 19369, 21330, 47274);
    var result = "";
    var index: Number = 0;
    while(index < keyCharCode.length){
        result = result + String.fromCharCode(keyCharCode[index] xor valueCharCode[index]);
        index++;
    }
    return result;
}
/**
 * Casts the framework's app instance to GenUniApp; any other app type throws ClassCastException.
 */
fun getApp(): GenUniApp {
    return getUniApp() as GenUniApp
}
