/*
 * A callable that clears the content-check timer by handing its shared box to the shell's matching
 * function.
 */
package uni.UNICB181AB

import kotlin.jvm.internal.Ref

class ClearContentCheckTimer: () -> Unit {
	/**
	 * This is a shared mutable box, so a timer id that one holder stores or clears is seen by
	 * every other holder.
	 */
	open var contentCheckTimer: Ref.ObjectRef<Number?>
	constructor(contentCheckTimer: Ref.ObjectRef<Number?>) {
		this.contentCheckTimer = contentCheckTimer
	}
	override fun invoke() {
		return GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_clearContentCheckTimer_fn`(this.contentCheckTimer)
	}
}
