/*
 * Wraps the shell's URL-building function as a String-to-String callable.
 */
package uni.UNICB181AB

object BuildCacheBustUrl: (url: String) -> String {
	override fun invoke(url: String): String {
		return GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_buildCacheBustUrl_fn`(url)
	}
}
