// Stand-in for the host runtime (io.dcloud.uniapp.framework): the app, its routes and config, the
// page stack and page lifecycle hooks. Navigation is carried out on the next turn of the main
// Looper, as the host does.
package io.dcloud.uniapp.framework

import android.os.Handler
import android.os.Looper
import io.dcloud.uniapp.runtime.UniNativeApp
import io.dcloud.uniapp.runtime.UniPage
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.Reactivity
import io.dcloud.uniapp.vue.VueApp
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue.getCurrentInstance
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.decodeURIComponent

/**
 * An empty class in this stub, unlike the uni-app x UniApp, which carries the app's globalData.
 */
open class UniApp

open class Page(__ins: ComponentInternalInstance, __renderer: String?) : VueComponent(__ins)

class UniPageMeta(val isQuit: Boolean)

class UniPageRoute(val path: String, val component: CreateVueComponent, val meta: UniPageMeta, val style: Map<String, Any?>)

val __uniRoutes = UTSArray<UniPageRoute>()

object __uniConfig {
    var getAppStyles: () -> Map<String, Map<String, Map<String, Any>>> = { Map() }
    var entryPagePath = ""
    var globalStyle: Map<String, Any?> = Map()
    var getTabBarConfig: () -> Map<String, Any?>? = { null }
    var tabBar: Map<String, Any?>? = null
    var conditionUrl = ""
    var uniIdRouter: Map<String, Any?> = Map()
    var ready = false
}

typealias OnLoadOptions = UTSJSONObject

class OnBackPressOptions(val from: String)

fun onLoad(hook: (options: OnLoadOptions) -> Unit) = getCurrentInstance()?.addHook("onLoad", hook)
fun onShow(hook: () -> Unit) = getCurrentInstance()?.addHook("onShow", hook)
fun onUnload(hook: () -> Unit) = getCurrentInstance()?.addHook("onUnload", hook)
fun onBackPress(hook: (options: OnBackPressOptions) -> Boolean) = getCurrentInstance()?.addHook("onBackPress", hook)

/** App hooks: the launch and show options carry the query the app was opened with. */
fun onLaunch(hook: (options: UTSJSONObject) -> Unit) = getCurrentInstance()?.addHook("onLaunch", hook)
fun onAppShow(hook: (options: UTSJSONObject) -> Unit) = getCurrentInstance()?.addHook("onAppShow", hook)

fun getCurrentPages(): UTSArray<UniPage> = UTSArray(Router.pages)

fun getUniApp(): UniApp? = Router.uniApp

class UniSliderChangeEvent(val detail: UniSliderChangeEventDetail) {
    class UniSliderChangeEventDetail(val value: Number)
}

/** The host's page stack. */
object Router {
    val pages = mutableListOf<UniPage>()
    var uniApp: UniApp? = null
    var nativeApp: UniNativeApp? = null
    var appInstance: ComponentInternalInstance? = null
    private var launching = false
    private var launchUrl: String? = null
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /** Mounts the app: its setup, onLaunch and onAppShow, then the entry page (or the page onLaunch asked for). */
    fun launch(app: VueApp, native: UniNativeApp, uni: UniApp) {
        uniApp = uni
        nativeApp = native
        Reactivity.renderAll = { renderPages() }
        val ins = ComponentInternalInstance(app.root, null)
        appInstance = ins
        ins.setup("", null)
        launching = true
        ins.callHook("onLaunch", native.launchOptions)
        ins.callHook("onAppShow", native.launchOptions)
        launching = false
        push(launchUrl ?: __uniConfig.entryPagePath)
        launchUrl = null
    }

    fun top(): UniPage? = pages.lastOrNull()

    fun reset() {
        pages.clear()
        __uniRoutes.clear()
        appInstance = null
        launchUrl = null
    }

    fun renderPages() {
        val mounted = mutableListOf<ComponentInternalInstance>()
        for (p in pages.toList()) p.instance.update(mounted)
        mounted.forEach { it.callHook("onMounted") }
    }

    /** A redirect or relaunch asked for while the app launches replaces the entry page. */
    fun navigate(kind: String, url: String, fail: ((String) -> Unit)?) {
        if (launching && kind != "navigateTo") {
            launchUrl = url
            return
        }
        handler.post {
            val path = url.substringBefore("?").trimStart('/')
            if (__uniRoutes.none { it.path == path }) {
                fail?.invoke("$kind:fail page `$url` is not found")
                return@post
            }
            when (kind) {
                "redirectTo" -> top()?.let { unload(it) }
                "reLaunch" -> pages.reversed().forEach { unload(it) }
            }
            push(url)
        }
    }

    private fun push(url: String) {
        val path = url.substringBefore("?").trimStart('/')
        val route = __uniRoutes.first { it.path == path }
        val query = UTSJSONObject()
        url.substringAfter("?", "").split("&").filter { it.isNotEmpty() }.forEach {
            query[it.substringBefore("=")] = decodeURIComponent(it.substringAfter("=", "")) ?: it.substringAfter("=", "")
        }
        top()?.instance?.callHook("onHide")
        val ins = ComponentInternalInstance(route.component, null)
        ins.setup("", null)
        val page = UniPage(path, query, ins)
        pages.add(page)
        ins.callHook("onLoad", query)
        ins.callHook("onShow")
        val mounted = mutableListOf<ComponentInternalInstance>()
        ins.update(mounted)
        mounted.forEach { it.callHook("onMounted") }
    }

    private fun unload(page: UniPage) {
        pages.remove(page)
        page.instance.callHook("onUnload")
        page.instance.unmount()
    }

    fun back(delta: Int, fail: ((String) -> Unit)?) {
        handler.post {
            if (pages.size <= 1) {
                fail?.invoke("navigateBack:fail cannot navigate back at first page.")
                return@post
            }
            repeat(minOf(delta, pages.size - 1)) { unload(pages.last()) }
            top()?.instance?.callHook("onShow")
        }
    }

    /** The back key: the top page's onBackPress first, then back, or leave the app from the first page. */
    fun backKey() {
        val page = top() ?: return
        if (page.instance.callHook("onBackPress", OnBackPressOptions("backbutton"))) return
        if (pages.size > 1) back(1, null) else nativeApp?.exit()
    }
}
