/*
 * Exposes starting the loading timeout as a no-argument callable that forwards the clear callback,
 * the timer box, the maximum duration and the loading flag to the helper.
 */
package uni.UNICB181AB

import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction

internal class StartLoadingTimeout(
	private val clearLoadingTimeout: KFunction<Unit>,
	private val loadingTimeoutTimer: Ref.ObjectRef<Number>,
	private val loadingMaxDuration: Number,
	private val isLoading: io.dcloud.uniapp.vue.Ref<Boolean>
) : () -> Unit {

	override fun invoke() {
		GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_startLoadingTimeout_fn`(
			clearLoadingTimeout,
			loadingTimeoutTimer,
			loadingMaxDuration,
			isLoading
		)
	}
}
