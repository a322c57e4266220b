/*
 * Captures the flags, error state, URL builder, root URL and loader that the shell's
 * broken-content handler needs, and forwards them on each invoke. The BooleanRef fields are plain
 * Kotlin boxes, so when the handler changes a flag, every closure holding the same box sees the
 * change. showError and rootUrl are reactive refs, so the UI can observe changes to them.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import kotlin.jvm.internal.Ref as KRef
import kotlin.reflect.KFunction

class HandleBrokenContent: () -> Unit {
	/**
	 * These boxes must be the same instances that the other closures use, or a flag update made
	 * here will not reach them.
	 */
	open var contentRetryDone: KRef.BooleanRef
	open var pageLoaded: KRef.BooleanRef
	open var showError: Ref<Boolean>
	open var errorFinalized: KRef.BooleanRef
	open var buildCacheBustUrl: KFunction<String>
	open var rootUrl: Ref<String>
	open var ensureUserAgentThenLoad: KFunction<Unit>
	constructor(contentRetryDone: KRef.BooleanRef, pageLoaded: KRef.BooleanRef, showError: Ref<Boolean>, errorFinalized: KRef.BooleanRef, buildCacheBustUrl: KFunction<String>, rootUrl: Ref<String>, ensureUserAgentThenLoad: KFunction<Unit>) {
		this.contentRetryDone = contentRetryDone
		this.pageLoaded = pageLoaded
		this.showError = showError
		this.errorFinalized = errorFinalized
		this.buildCacheBustUrl = buildCacheBustUrl
		this.rootUrl = rootUrl
		this.ensureUserAgentThenLoad = ensureUserAgentThenLoad
	}
	override fun invoke() {
		return GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_handleBrokenContent_fn`(this.contentRetryDone, this.pageLoaded, this.showError, this.errorFinalized, this.buildCacheBustUrl, this.rootUrl, this.ensureUserAgentThenLoad)
	}
}
