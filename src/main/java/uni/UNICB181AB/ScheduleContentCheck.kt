/*
 * Exposes scheduling of a content check as a no-argument callable. Each call hands the
 * verification flags, the timer box, the timing values and the element and broken-content
 * callbacks to the shell component's helper.
 */
package uni.UNICB181AB

import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction
import uts.sdk.modules.DCloudUniWebView.UniWebViewElement

/**
 * The delay and timeout arrive as plain Number values captured at construction, not refs. Later
 * changes to their source cannot reach this object.
 */
internal class ScheduleContentCheck(
	private val contentVerified: Ref.BooleanRef,
	private val contentRetryDone: Ref.BooleanRef,
	private val clearContentCheckTimer: KFunction<Unit>,
	private val contentCheckTimer: Ref.ObjectRef<Number>,
	private val contentCheckDelay: Number,
	private val getCurrentWebviewElement: KFunction<UniWebViewElement?>,
	private val handleBrokenContent: KFunction<Unit>,
	private val contentCheckTimeout: Number
) : () -> Unit {

	override fun invoke() {
		GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_scheduleContentCheck_fn`(
			contentVerified,
			contentRetryDone,
			clearContentCheckTimer,
			contentCheckTimer,
			contentCheckDelay,
			getCurrentWebviewElement,
			handleBrokenContent,
			contentCheckTimeout
		)
	}
}
