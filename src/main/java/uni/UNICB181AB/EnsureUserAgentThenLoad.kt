/*
 * A callable that takes a URL and passes it, with the stored syncWebViewUrl reference, to the
 * shell's matching function.
 */
package uni.UNICB181AB

import kotlin.reflect.KFunction

class EnsureUserAgentThenLoad: (url: String) -> Unit {
	/**
	 * The reference is stored once and passed through unchanged on every invoke.
	 */
	open var syncWebViewUrl: KFunction<Unit>
	constructor(syncWebViewUrl: KFunction<Unit>) {
		this.syncWebViewUrl = syncWebViewUrl
	}
	override fun invoke(url: String) {
		return GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_ensureUserAgentThenLoad_fn`(this.syncWebViewUrl, url)
	}
}
