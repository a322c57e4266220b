/*
 * Adapts the shell's error handler to the function type the web view takes for its error callback.
 * Mutable state travels as holder objects, so the handler reads their contents at event time, and
 * any write through them is seen by anything holding the same objects.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlin.reflect.KFunction
import uts.sdk.modules.DCloudUniWebView.UniWebViewErrorEvent

// Passes web-view error events, with the captured setup state, to the shell's error handler.
internal class OnErrorListener(private val pageLoaded: BooleanRef, private val weburl: Ref<String>, private val autoRetryCount: ObjectRef<Number>, private val maxAutoRetry: Number, private val clearErrorDisplayTimer: KFunction<Unit>, private val retryTimer: ObjectRef<Number>, private val errorDisplayTimer: ObjectRef<Number>, private val buildCacheBustUrl: KFunction<String>, private val rootUrl: Ref<String>, private val ensureUserAgentThenLoad: KFunction<Unit>, private val showError: Ref<Boolean>, private val errorFinalized: BooleanRef): (event: UniWebViewErrorEvent) -> Unit {
    override fun invoke(event: UniWebViewErrorEvent) {
        // Several arguments share a type, such as the three ObjectRef<Number> holders, so this
        // order must match the handler's parameters exactly.
        GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_onError_fn`(pageLoaded, weburl, autoRetryCount, maxAutoRetry, clearErrorDisplayTimer, retryTimer, errorDisplayTimer, buildCacheBustUrl, rootUrl, ensureUserAgentThenLoad, showError, errorFinalized, event);
    }
}
