/*
 * Exposes the shell's loading-text function as a no-argument callable that returns a String.
 */
package uni.UNICB181AB

object BuildLoadingText: () -> String {
	override fun invoke(): String {
		return GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_buildLoadingText_fn`()
	}
}
