// Stand-in for the host runtime (io.dcloud.uniapp.extapi): the app-facing calls. Navigation goes to
// the page stack; storage is the app's shared preferences, each value kept as JSON so it comes back
// with its type; dialogs, toasts and the rest are recorded for the host, which answers them.
package io.dcloud.uniapp.extapi

import android.content.Context
import android.os.Environment
import io.dcloud.uniapp.framework.Router
import io.dcloud.uniapp.framework.extapi.NavigateBackOptions
import io.dcloud.uniapp.framework.extapi.NavigateToFail
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.framework.extapi.ReLaunchOptions
import io.dcloud.uniapp.framework.extapi.RedirectToOptions
import io.dcloud.uniapp.framework.extapi.SetNavigationBarColorOptions
import io.dcloud.uniapp.framework.extapi.SetNavigationBarTitleOptions
import io.dcloud.uniapp.runtime.HostLog
import io.dcloud.uniapp.vue.elementsById
import io.dcloud.uniapp.vue.invokeHandler
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import uts.sdk.modules.DCloudUniActionSheet.ShowActionSheetOptions
import uts.sdk.modules.DCloudUniActionSheet.ShowActionSheetSuccess
import uts.sdk.modules.DCloudUniClipboard.SetClipboardDataOptions
import uts.sdk.modules.DCloudUniClipboard.SetClipboardDataSuccess
import uts.sdk.modules.DCloudUniGetAppBaseInfo.GetAppBaseInfoOptions
import uts.sdk.modules.DCloudUniGetAppBaseInfo.GetAppBaseInfoResult
import uts.sdk.modules.DCloudUniGetBackgroundAudioManager.BackgroundAudioManager
import uts.sdk.modules.DCloudUniGetSystemInfo.GetSystemInfoResult
import uts.sdk.modules.DCloudUniGetSystemInfo.SafeAreaInsets
import uts.sdk.modules.DCloudUniMedia.SaveImageToPhotosAlbumOptions
import uts.sdk.modules.DCloudUniMedia.SaveToPhotosAlbumFail
import uts.sdk.modules.DCloudUniMedia.SaveVideoToPhotosAlbumOptions
import uts.sdk.modules.DCloudUniModal.ShowModalOptions
import uts.sdk.modules.DCloudUniModal.ShowModalSuccess
import uts.sdk.modules.DCloudUniNetwork.DownloadFileOptions
import uts.sdk.modules.DCloudUniNetwork.NetworkManager
import uts.sdk.modules.DCloudUniNetwork.RequestNetworkListener
import uts.sdk.modules.DCloudUniNetwork.RequestOptions
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions
import uts.sdk.modules.DCloudUniScreenBrightness.SetKeepScreenOnOptions
import uts.sdk.modules.DCloudUniShowLoading.ShowLoadingOptions
import uts.sdk.modules.DCloudUniVideo.VideoContext
import java.io.File

/** A new launch of the app starts with a clean host. */
fun resetHost() {
    Router.reset()
    HostUi.modals.clear()
    HostUi.actionSheets.clear()
    HostUi.toasts.clear()
    HostUi.loading = null
    HostUi.keepScreenOn = false
    eventBus.clear()
    hostAudioManager = BackgroundAudioManager()
    elementsById.clear()
    io.dcloud.uniapp.vue.Reactivity.reset()
    uts.sdk.modules.DCloudUniPush.HostPush.listeners.clear()
    HostLog.lines.clear()
    uts.sdk.modules.DCloudUniWebView.UniWebViewElement.hung = false
}

/** What the host shows and is waiting to answer. */
object HostUi {
    val modals = mutableListOf<ShowModalOptions>()
    val actionSheets = mutableListOf<ShowActionSheetOptions>()
    val toasts = mutableListOf<String>()
    var loading: String? = null
    var clipboard = ""
    var keepScreenOn = false
    var navigationBarTitle = ""
    var navigationBarColor: Pair<String, String>? = null

    /** The user taps a modal's confirm (true) or cancel (false) button. */
    fun answerModal(confirm: Boolean) {
        val modal = modals.removeAt(0)
        HostLog.add("modal answered " + (if (confirm) "confirm" else "cancel"))
        modal.success?.invoke(ShowModalSuccess(confirm, !confirm))
        modal.complete?.invoke(null)
    }

    /** The user taps an action-sheet item. */
    fun answerActionSheet(index: Int) {
        val sheet = actionSheets.removeAt(0)
        HostLog.add("action sheet answered " + index)
        sheet.success?.invoke(ShowActionSheetSuccess(index))
    }
}

fun navigateTo(options: NavigateToOptions) {
    HostLog.add("navigateTo " + options.url)
    Router.navigate("navigateTo", options.url) { options.fail?.invoke(NavigateToFail(it)) }
}

fun redirectTo(options: RedirectToOptions) {
    HostLog.add("redirectTo " + options.url)
    Router.navigate("redirectTo", options.url) { options.fail?.invoke(NavigateToFail(it)) }
}

fun reLaunch(options: ReLaunchOptions) {
    HostLog.add("reLaunch " + options.url)
    Router.navigate("reLaunch", options.url) { options.fail?.invoke(NavigateToFail(it)) }
}

fun navigateBack(options: NavigateBackOptions?) {
    HostLog.add("navigateBack")
    Router.back(options?.delta?.toInt() ?: 1) { options?.fail?.invoke(NavigateToFail(it)) }
}

/**
 * This stub ignores options, so no success, fail or complete callback is ever called, unlike
 * uni.exit, which reports through them.
 */
fun exit(options: Any?) {
    Router.nativeApp?.exit()
}

private fun storage() = UTSAndroid.getAppContext()!!.getSharedPreferences("uni-storage", Context.MODE_PRIVATE)

fun getStorageSync(key: String): Any? = storage().getString(key, null)?.let { JSON.parse(it) }

fun setStorageSync(key: String, value: Any?) {
    storage().edit().putString(key, JSON.stringify(value)).apply()
}

fun removeStorageSync(key: String) {
    storage().edit().remove(key).apply()
}

fun showModal(options: ShowModalOptions) {
    HostLog.add("modal " + options.title + ": " + options.content + " [" + (options.cancelText ?: "取消") + "|" + (options.confirmText ?: "确定") + "]")
    HostUi.modals.add(options)
}

fun showToast(options: ShowToastOptions) {
    HostLog.add("toast " + options.title)
    HostUi.toasts.add(options.title)
}

fun showLoading(options: ShowLoadingOptions) {
    HostLog.add("loading " + options.title)
    HostUi.loading = options.title
}

/**
 * The options are ignored here, so hideLoading's success and complete callbacks never run, unlike
 * uni.hideLoading.
 */
fun hideLoading(options: Any?) {
    HostUi.loading = null
}

fun showActionSheet(options: ShowActionSheetOptions) {
    HostLog.add("action sheet " + options.itemList.joinToString("|"))
    HostUi.actionSheets.add(options)
}

fun setClipboardData(options: SetClipboardDataOptions) {
    HostUi.clipboard = options.data
    HostLog.add("clipboard " + options.data)
    options.success?.invoke(SetClipboardDataSuccess())
}

fun setNavigationBarTitle(options: SetNavigationBarTitleOptions) {
    HostUi.navigationBarTitle = options.title
    HostLog.add("navigation bar title " + options.title)
    options.success?.invoke(null)
}

fun setNavigationBarColor(options: SetNavigationBarColorOptions) {
    HostUi.navigationBarColor = options.frontColor to options.backgroundColor
    options.success?.invoke(null)
}

fun setKeepScreenOn(options: SetKeepScreenOnOptions) {
    HostUi.keepScreenOn = options.keepScreenOn
    HostLog.add("keep screen on " + options.keepScreenOn)
    options.success?.invoke(null)
}

fun getSystemInfoSync(): GetSystemInfoResult {
    val activity = UTSAndroid.getUniActivity()!!
    val metrics = activity.resources.displayMetrics
    val w = metrics.widthPixels / metrics.density
    val h = metrics.heightPixels / metrics.density
    val config = Router.nativeApp?.appConfig
    // The status bar height is fixed at 24 and the safe-area top inset at 24 in this stub, whereas
    // uni.getSystemInfoSync reads these values from the device.
    return GetSystemInfoResult(
        statusBarHeight = 24, screenHeight = h.toInt(), screenWidth = w.toInt(), windowHeight = h.toInt(), windowWidth = w.toInt(),
        safeAreaInsets = SafeAreaInsets(24, 0, 0, 0), osName = "android", osVersion = android.os.Build.VERSION.RELEASE,
        appName = config?.name ?: "", appVersion = config?.versionName ?: "", appVersionCode = config?.versionCode ?: "",
        deviceId = android.provider.Settings.Secure.getString(activity.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: "",
        deviceModel = android.os.Build.MODEL, deviceBrand = android.os.Build.BRAND.lowercase(), system = "Android " + android.os.Build.VERSION.RELEASE,
        platform = "android"
    )
}

fun getAppBaseInfo(options: GetAppBaseInfoOptions?): GetAppBaseInfoResult {
    val config = Router.nativeApp?.appConfig
    return GetAppBaseInfoResult(config?.appid ?: "", config?.name ?: "", config?.versionName, config?.versionCode ?: "")
}

internal var hostAudioManager = BackgroundAudioManager()

fun getBackgroundAudioManager(): BackgroundAudioManager = hostAudioManager

inline fun <reified T> request(options: RequestOptions<T>) {
    NetworkManager.getInstance().request(options, RequestNetworkListener(options, T::class.java, T::class.java.name))
}

fun downloadFile(options: DownloadFileOptions) = NetworkManager.getInstance().downloadFile(options)

private fun saveToAlbum(filePath: String, folder: String, success: ((Any?) -> Unit)?, fail: ((SaveToPhotosAlbumFail) -> Unit)?) {
    val source = File(filePath)
    if (!source.isFile) {
        fail?.invoke(SaveToPhotosAlbumFail("saveToPhotosAlbum:fail file not found"))
        return
    }
    val dir = File(Environment.getExternalStoragePublicDirectory(folder), "App").apply { mkdirs() }
    source.copyTo(File(dir, source.name), overwrite = true)
    HostLog.add("saved to album " + folder + "/" + source.name)
    success?.invoke(null)
}

fun saveImageToPhotosAlbum(options: SaveImageToPhotosAlbumOptions) =
    saveToAlbum(options.filePath, Environment.DIRECTORY_PICTURES, options.success, options.fail)

fun saveVideoToPhotosAlbum(options: SaveVideoToPhotosAlbumOptions) =
    saveToAlbum(options.filePath, Environment.DIRECTORY_MOVIES, options.success, options.fail)

fun createVideoContext(id: String, component: Any?): VideoContext? = elementsById[id] as? VideoContext

fun getElementById(id: String): Any? = elementsById[id]

/** The app-wide event bus. */
internal val eventBus = HashMap<String, MutableList<Any>>()

fun `$on`(event: String, callback: Any) {
    eventBus.getOrPut(event) { mutableListOf() }.add(callback)
}

fun `$off`(event: String, callback: Any?) {
    if (callback == null) eventBus.remove(event) else eventBus[event]?.remove(callback)
}

fun `$emit`(event: String, vararg args: Any?) {
    eventBus[event]?.toList()?.forEach { invokeHandler(it, args.toList()) }
}
