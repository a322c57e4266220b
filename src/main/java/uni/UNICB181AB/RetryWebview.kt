/*
 * Captures the full set of state and callbacks needed to retry loading the webview, and exposes
 * them as one no-argument callable. Calling it forwards every captured value, in constructor
 * order, to the shell component's retry helper.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import kotlin.reflect.KFunction

/**
 * The constructor mixes two kinds of holder. The io.dcloud Vue refs are reactive state, and the
 * kotlin.jvm.internal boxes are plain mutable cells shared between closures. A write through
 * either kind reaches every closure that holds the same object. The argument order must match the
 * helper's parameter order exactly.
 */
internal class RetryWebview(
	private val showError: Ref<Boolean>,
	private val errorFinalized: kotlin.jvm.internal.Ref.BooleanRef,
	private val contentVerified: kotlin.jvm.internal.Ref.BooleanRef,
	private val contentRetryDone: kotlin.jvm.internal.Ref.BooleanRef,
	private val clearContentCheckTimer: KFunction<Unit>,
	private val clearLoadStartTimer: KFunction<Unit>,
	private val loadStartRetry: kotlin.jvm.internal.Ref.ObjectRef<Number>,
	private val pickLoadingTip: KFunction<Unit>,
	private val isLoading: Ref<Boolean>,
	private val weburl: Ref<String>,
	private val pageLoaded: kotlin.jvm.internal.Ref.BooleanRef,
	private val autoRetryCount: kotlin.jvm.internal.Ref.ObjectRef<Number>,
	private val clearErrorDisplayTimer: KFunction<Unit>,
	private val clearLoadingTimeout: KFunction<Unit>,
	private val startLoadingTimeout: KFunction<Unit>,
	private val retryTimer: kotlin.jvm.internal.Ref.ObjectRef<Number>,
	private val buildCacheBustUrl: KFunction<String>,
	private val rootUrl: Ref<String>,
	private val ensureUserAgentThenLoad: KFunction<Unit>
) : () -> Unit {

	override fun invoke() {
		GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_retryWebview_fn`(
			showError,
			errorFinalized,
			contentVerified,
			contentRetryDone,
			clearContentCheckTimer,
			clearLoadStartTimer,
			loadStartRetry,
			pickLoadingTip,
			isLoading,
			weburl,
			pageLoaded,
			autoRetryCount,
			clearErrorDisplayTimer,
			clearLoadingTimeout,
			startLoadingTimeout,
			retryTimer,
			buildCacheBustUrl,
			rootUrl,
			ensureUserAgentThenLoad
		)
	}
}
