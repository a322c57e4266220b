/*
 * A callable that clears the error-display timer by handing its shared box to the shell's matching
 * function.
 */
package uni.UNICB181AB

import kotlin.jvm.internal.Ref

class ClearErrorDisplayTimer: () -> Unit {
	/**
	 * This is a shared mutable box, so a timer id that one holder stores or clears is seen by
	 * every other holder.
	 */
	open var errorDisplayTimer: Ref.ObjectRef<Number?>
	constructor(errorDisplayTimer: Ref.ObjectRef<Number?>) {
		this.errorDisplayTimer = errorDisplayTimer
	}
	override fun invoke() {
		return GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_clearErrorDisplayTimer_fn`(this.errorDisplayTimer)
	}
}
