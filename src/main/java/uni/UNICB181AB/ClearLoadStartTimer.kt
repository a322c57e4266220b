/*
 * A callable that clears the load-start timer by handing its shared box to the shell's matching
 * function.
 */
package uni.UNICB181AB

import kotlin.jvm.internal.Ref

class ClearLoadStartTimer: () -> Unit {
	/**
	 * This is a shared mutable box, so a timer id that one holder stores or clears is seen by
	 * every other holder.
	 */
	open var loadStartTimer: Ref.ObjectRef<Number?>
	constructor(loadStartTimer: Ref.ObjectRef<Number?>) {
		this.loadStartTimer = loadStartTimer
	}
	override fun invoke() {
		return GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_clearLoadStartTimer_fn`(this.loadStartTimer)
	}
}
