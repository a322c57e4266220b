/*
 * Exposes the load-start watchdog as a no-argument callable that forwards the timer, the flags,
 * the retry counter and the reload and error callbacks to the shell component's helper.
 */
package uni.UNICB181AB

import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction

/**
 * The timeout and the retry limit are fixed values. The retry count lives in a shared box, so a
 * count written through it survives between calls.
 */
internal class StartLoadStartWatchdog(
	private val clearLoadStartTimer: KFunction<Unit>,
	private val loadStartTimer: Ref.ObjectRef<Number>,
	private val loadStartTimeout: Number,
	private val pageLoaded: Ref.BooleanRef,
	private val errorFinalized: Ref.BooleanRef,
	private val loadStartRetry: Ref.ObjectRef<Number>,
	private val maxLoadStartRetry: Number,
	private val forceReloadWebview: KFunction<Unit>,
	private val showError: io.dcloud.uniapp.vue.Ref<Boolean>
) : () -> Unit {

	override fun invoke() {
		GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_startLoadStartWatchdog_fn`(
			clearLoadStartTimer,
			loadStartTimer,
			loadStartTimeout,
			pageLoaded,
			errorFinalized,
			loadStartRetry,
			maxLoadStartRetry,
			forceReloadWebview,
			showError
		)
	}
}
