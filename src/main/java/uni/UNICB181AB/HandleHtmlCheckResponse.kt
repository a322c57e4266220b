/*
 * Receives the JSON result of an HTML check and forwards it to the shell's response function. It
 * also forwards the timer-clearing function, the contentVerified flag box and the broken-content
 * handler, so the response function can act on the timer, the verification flag and the
 * broken-content path.
 */
package uni.UNICB181AB

import io.dcloud.uts.UTSJSONObject
import kotlin.jvm.internal.Ref as KRef
import kotlin.reflect.KFunction

class HandleHtmlCheckResponse: (result: UTSJSONObject) -> Unit {
	open var clearContentCheckTimer: KFunction<Unit>
	/**
	 * This is a shared box, so a value set by the callee is visible to every closure that holds
	 * the same instance.
	 */
	open var contentVerified: KRef.BooleanRef
	open var handleBrokenContent: KFunction<Unit>
	constructor(clearContentCheckTimer: KFunction<Unit>, contentVerified: KRef.BooleanRef, handleBrokenContent: KFunction<Unit>) {
		this.clearContentCheckTimer = clearContentCheckTimer
		this.contentVerified = contentVerified
		this.handleBrokenContent = handleBrokenContent
	}
	override fun invoke(result: UTSJSONObject) {
		return GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_handleHtmlCheckResponse_fn`(this.clearContentCheckTimer, this.contentVerified, this.handleBrokenContent, result)
	}
}
