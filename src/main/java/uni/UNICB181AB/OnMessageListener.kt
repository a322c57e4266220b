package uni.UNICB181AB

import kotlin.reflect.KFunction
import uts.sdk.modules.DCloudUniWebView.UniWebViewMessageEvent

// Passes messages posted from the web page to the shell's message handler.
internal class OnMessageListener(private val handleHtmlCheckResponse: KFunction<Unit>, private val bridge: WebviewBridge): (event: UniWebViewMessageEvent) -> Unit {
    /**
     * Forwards each posted message with handleHtmlCheckResponse and the bridge; no other setup
     * state is passed.
     */
    override fun invoke(event: UniWebViewMessageEvent) {
        GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_onMessage_fn`(handleHtmlCheckResponse, bridge, event);
    }
}
