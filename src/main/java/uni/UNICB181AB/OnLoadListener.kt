/*
 * Adapts the shell's load handler to the callback type the web view uses when a page finishes
 * loading. It carries the three timer-clearing functions, the retry state, the loading and error
 * flags and the component instance, so the handler gets all of them in a single call.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.Ref
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlin.reflect.KFunction
import uts.sdk.modules.DCloudUniWebView.UniWebViewLoadEvent

// Passes web-view load-finished events, with the captured setup state, to the shell's load handler.
internal class OnLoadListener(private val pageLoaded: BooleanRef, private val autoRetryCount: ObjectRef<Number>, private val clearLoadStartTimer: KFunction<Unit>, private val clearErrorDisplayTimer: KFunction<Unit>, private val clearLoadingTimeout: KFunction<Unit>, private val retryTimer: ObjectRef<Number>, private val showError: Ref<Boolean>, private val bridge: WebviewBridge, private val isLoading: Ref<Boolean>, private val scheduleContentCheck: KFunction<Unit>, private val instance: ComponentInternalInstance): (event: UniWebViewLoadEvent) -> Unit {
    override fun invoke(event: UniWebViewLoadEvent) {
        // clearLoadStartTimer, clearErrorDisplayTimer and clearLoadingTimeout share the type
        // KFunction<Unit>, so a swapped order would still compile.
        GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_onLoad_fn`(pageLoaded, autoRetryCount, clearLoadStartTimer, clearErrorDisplayTimer, clearLoadingTimeout, retryTimer, showError, bridge, isLoading, scheduleContentCheck, instance, event);
    }
}
