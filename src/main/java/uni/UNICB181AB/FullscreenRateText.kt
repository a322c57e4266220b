/*
 * Turns the reactive fullscreen playback rate into display text by delegating to the shell's
 * formatting function.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref

class FullscreenRateText: () -> String {
	open var fullscreenVideoRate: Ref<Number>
	constructor(fullscreenVideoRate: Ref<Number>) {
		this.fullscreenVideoRate = fullscreenVideoRate
	}
	/**
	 * It passes the Ref itself rather than its value, so the callee sees the rate as it is at call
	 * time.
	 */
	override fun invoke(): String {
		return GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_fullscreenRateText_fn`(this.fullscreenVideoRate)
	}
}
