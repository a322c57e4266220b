/*
 * A callable that clears the loading-timeout timer by handing its shared box to the shell's
 * matching function.
 */
package uni.UNICB181AB

import kotlin.jvm.internal.Ref

class ClearLoadingTimeout: () -> Unit {
	/**
	 * This is a shared mutable box, so a timer id that one holder stores or clears is seen by
	 * every other holder.
	 */
	open var loadingTimeoutTimer: Ref.ObjectRef<Number?>
	constructor(loadingTimeoutTimer: Ref.ObjectRef<Number?>) {
		this.loadingTimeoutTimer = loadingTimeoutTimer
	}
	override fun invoke() {
		return GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_clearLoadingTimeout_fn`(this.loadingTimeoutTimer)
	}
}
