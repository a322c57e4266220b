/*
 * Adapts the shell's loading-progress handler to the web view's callback type, passing the
 * errorFinalized flag, the load-start and error-display timer cleanups, the bridge and the
 * error-display flag along with each event.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.reflect.KFunction
import uts.sdk.modules.DCloudUniWebView.UniWebViewLoadingEvent

// Passes web-view loading-progress events to the shell's handler.
internal class OnLoadingListener(private val errorFinalized: BooleanRef, private val clearLoadStartTimer: KFunction<Unit>, private val bridge: WebviewBridge, private val clearErrorDisplayTimer: KFunction<Unit>, private val showError: Ref<Boolean>): (event: UniWebViewLoadingEvent) -> Unit {
    override fun invoke(event: UniWebViewLoadingEvent) {
        GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_onLoading_fn`(errorFinalized, clearLoadStartTimer, bridge, clearErrorDisplayTimer, showError, event);
    }
}
