/*
 * Holds the state that a forced webview reload needs: a retry counter, an element lookup, the root
 * and current URLs, and a URL builder. Each invoke passes all of them to the shell's reload
 * function. The URL fields are reactive refs and the counter is a plain Kotlin box, so the callee
 * can read and update them in place.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import kotlin.jvm.internal.Ref as KRef
import kotlin.reflect.KFunction
import uts.sdk.modules.DCloudUniWebView.UniWebViewElement

class ForceReloadWebview: () -> Unit {
	/**
	 * Any change the callee makes to this counter stays in the shared box for later calls, so the
	 * box must be the same instance that the other closures hold.
	 */
	open var loadStartRetry: KRef.ObjectRef<Number>
	open var getCurrentWebviewElement: KFunction<UniWebViewElement?>
	open var rootUrl: Ref<String>
	open var weburl: Ref<String>
	open var buildCacheBustUrl: KFunction<String>
	constructor(loadStartRetry: KRef.ObjectRef<Number>, getCurrentWebviewElement: KFunction<UniWebViewElement?>, rootUrl: Ref<String>, weburl: Ref<String>, buildCacheBustUrl: KFunction<String>) {
		this.loadStartRetry = loadStartRetry
		this.getCurrentWebviewElement = getCurrentWebviewElement
		this.rootUrl = rootUrl
		this.weburl = weburl
		this.buildCacheBustUrl = buildCacheBustUrl
	}
	override fun invoke() {
		return GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_forceReloadWebview_fn`(this.loadStartRetry, this.getCurrentWebviewElement, this.rootUrl, this.weburl, this.buildCacheBustUrl)
	}
}
