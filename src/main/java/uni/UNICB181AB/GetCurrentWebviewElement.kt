/*
 * Finds the current web-view element from an element id and a reactive component ref by delegating
 * to the shell. The result is nullable, so callers must handle the case where no element is found.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import uts.sdk.modules.DCloudUniWebView.UniWebViewElement

class GetCurrentWebviewElement: () -> UniWebViewElement? {
	open var webviewElementId: String
	open var webviewRef: Ref<Any>
	constructor(webviewElementId: String, webviewRef: Ref<Any>) {
		this.webviewElementId = webviewElementId
		this.webviewRef = webviewRef
	}
	override fun invoke(): UniWebViewElement? {
		return GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_getCurrentWebviewElement_fn`(this.webviewElementId, this.webviewRef)
	}
}
