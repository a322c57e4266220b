// Stand-in for the host runtime's web-view element. It loads its src over HTTP and reports loading,
// then load or error; it runs no JavaScript: evalJS scripts are kept so a reader can see what the
// app sent to the page, and the page's own messages come from the host (postMessage).
package uts.sdk.modules.DCloudUniWebView

import io.dcloud.uniapp.runtime.HostLog
import io.dcloud.uniapp.vue.invokeHandler
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import uts.sdk.modules.DCloudUniNetwork.HostNetwork

class UniWebViewLoadingEventDetail(val url: String)
class UniWebViewLoadingEvent(val detail: UniWebViewLoadingEventDetail)
class UniWebViewLoadEventDetail(val url: String)
class UniWebViewLoadEvent(val detail: UniWebViewLoadEventDetail)
class UniWebViewErrorEventDetail(val errCode: Number, val errMsg: String?, val url: String, val fullUrl: String, val src: String)
class UniWebViewErrorEvent(val detail: UniWebViewErrorEventDetail)
class UniWebViewMessageEventDetail(val data: UTSArray<UTSJSONObject>)
class UniWebViewMessageEvent(val detail: UniWebViewMessageEventDetail)

open class UniWebViewElement {
    companion object {
        /** The host's web view hangs: it starts no navigation and reports nothing. */
        var hung = false
    }

    var props: Map<String, Any?> = Map()
    var src = ""
    val scripts = mutableListOf<String>()
    val history = mutableListOf<String>()

    private fun fire(event: String, arg: Any) {
        invokeHandler(props.get(event), listOf(arg))
    }

    /** The renderer hands the element its latest props; a new src loads. */
    fun update(newProps: Map<String, Any?>) {
        props = newProps
        val next = newProps.get("src") as? String ?: ""
        if (next != src) {
            src = next
            if (next != "") load(next, true)
        }
    }

    private fun load(url: String, record: Boolean) {
        if (record) history.add(url)
        HostLog.add("web-view load " + url)
        if (hung) return
        HostNetwork.onMain { fire("onLoading", UniWebViewLoadingEvent(UniWebViewLoadingEventDetail(url))) }
        HostNetwork.background {
            val status = try {
                HostNetwork.open(url).let { c -> c.responseCode.also { c.inputStream.close() } }
            } catch (e: Exception) {
                -1
            }
            HostNetwork.onMain {
                if (url != src && url != history.lastOrNull()) return@onMain
                if (status in 200..399) fire("onLoad", UniWebViewLoadEvent(UniWebViewLoadEventDetail(url)))
                else fire("onError", UniWebViewErrorEvent(UniWebViewErrorEventDetail(status, "load failed: " + status, url, url, src)))
            }
        }
    }

    fun evalJS(script: String) {
        scripts.add(script)
        HostLog.add("evalJS " + script)
    }

    fun reload() = history.lastOrNull()?.let { load(it, false) }

    /** The page follows a link: the web view goes there and keeps it in its history. */
    fun follow(url: String) = load(url, true)

    fun back() {
        if (history.size > 1) {
            history.removeAt(history.size - 1)
            load(history.last(), false)
        }
    }

    /** A message the page posts (uni.postMessage). */
    fun postMessage(data: UTSJSONObject) {
        fire("onMessage", UniWebViewMessageEvent(UniWebViewMessageEventDetail(io.dcloud.uts._uA(data))))
    }
}
