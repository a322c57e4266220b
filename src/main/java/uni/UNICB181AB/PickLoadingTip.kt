/*
 * Wraps the loading-text ref and the text-building function as a no-argument callable that
 * forwards both to the shell component's helper.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import kotlin.reflect.KFunction

internal class PickLoadingTip(
	private val loadingText: Ref<String>,
	private val buildLoadingText: KFunction<String>
) : () -> Unit {

	override fun invoke() {
		GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_pickLoadingTip_fn`(loadingText, buildLoadingText)
	}
}
