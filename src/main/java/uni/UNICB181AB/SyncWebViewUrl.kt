/*
 * Wraps the webview shell's URL sync routine as a plain (String) -> Unit function object. The
 * constructor captures shared load-state flags, the loading and error refs, timer start and clear
 * functions, retry handles, the element lookup and the bridge. The BooleanRef and ObjectRef
 * holders are shared objects, so changes the routine makes to them are visible to everyone else
 * holding them.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import uts.sdk.modules.DCloudUniWebView.UniWebViewElement
import kotlin.reflect.KFunction

// Callable handed out by the webview shell: forwards a URL, together with the captured load state,
// timers and bridge, to the shell's URL sync routine.
class SyncWebViewUrl(private val pageLoaded: kotlin.jvm.internal.Ref.BooleanRef, private val errorFinalized: kotlin.jvm.internal.Ref.BooleanRef, private val contentVerified: kotlin.jvm.internal.Ref.BooleanRef, private val isLoading: Ref<Boolean>, private val showError: Ref<Boolean>, private val clearErrorDisplayTimer: KFunction<Unit>, private val clearContentCheckTimer: KFunction<Unit>, private val clearLoadStartTimer: KFunction<Unit>, private val loadStartRetry: kotlin.jvm.internal.Ref.ObjectRef<Number?>, private val retryTimer: kotlin.jvm.internal.Ref.ObjectRef<Number?>, private val getCurrentWebviewElement: KFunction<UniWebViewElement?>, private val bridge: WebviewBridge, private val startLoadingTimeout: KFunction<Unit>, private val weburl: Ref<String>, private val startLoadStartWatchdog: KFunction<Unit>): (url: String) -> Unit {
    /**
     * Every call forwards the same captured references in a fixed order, followed by the given
     * URL, so repeated calls share one set of flags and timers.
     */
    override operator fun invoke(url: String) {
        GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_syncWebViewUrl_fn`(this.pageLoaded, this.errorFinalized, this.contentVerified, this.isLoading, this.showError, this.clearErrorDisplayTimer, this.clearContentCheckTimer, this.clearLoadStartTimer, this.loadStartRetry, this.retryTimer, this.getCurrentWebviewElement, this.bridge, this.startLoadingTimeout, this.weburl, this.startLoadStartWatchdog, url);
    }
}
