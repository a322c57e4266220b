/*
 * Shows a DLNA cast panel page: on load it reads the media URL, title and MIME type from the page
 * options and URI-decodes them into reactive refs, and the render function passes those refs to a
 * dlna-cast-panel component. Closing the panel clears the visibility ref first and then navigates
 * back, so the panel is hidden even when navigation fails; a failure is only logged. The companion
 * object holds the page's component metadata, with no props, emits or injections, plus its scoped
 * styles.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.extapi.navigateBack
import io.dcloud.uniapp.framework.OnLoadOptions
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.extapi.NavigateBackFail
import io.dcloud.uniapp.framework.extapi.NavigateBackOptions
import io.dcloud.uniapp.framework.onLoad
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._cV
import io.dcloud.uniapp.vue._nCS
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue._pS
import io.dcloud.uniapp.vue.getCurrentInstance
import io.dcloud.uniapp.vue.ref
import io.dcloud.uniapp.vue.resolveEasyComponent
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import io.dcloud.uts.console
import io.dcloud.uts.decodeURIComponent

open class GenPagesDlnaCastDlnaCast : Page {
    constructor(__ins: ComponentInternalInstance, __renderer: String?) : super(__ins, __renderer) {}
    companion object {
        var props: Map<String, Map<String, Any?>> = _nP(_uM());
        var propsNeedCastKeys: UTSArray<String> = _uA(
        );
        var components: Map<String, CreateVueComponent> = _uM();
        var setup = fun(__props: GenPagesDlnaCastDlnaCast):Any? {
            // The non-null assertion throws if setup runs without an active component instance.
            val __ins = getCurrentInstance()!!;
            val _ctx = __ins.proxy as GenPagesDlnaCastDlnaCast
            val _cache = __ins.renderCache;
            val panelVisible = ref(true);
            val mediaUrl = ref<String>("");
            val mediaTitle = ref<String>("");
            // Stays video/mp4 until onLoad runs, and onLoad falls back to it again when no
            // mimeType option arrives.
            val mimeType = ref<String>("video/mp4");
            onLoad(fun(options: OnLoadOptions){
                val rawUrl = options["mediaUrl"];
                val rawTitle = options["mediaTitle"];
                val rawMime = options["mimeType"];
                // Each option becomes a string, or the empty string when absent, so a missing key
                // and an empty value are handled the same way below.
                val encUrl = (if (rawUrl != null) {
                    ("" + rawUrl);
                } else {
                    "";
                });
                val encTitle = (if (rawTitle != null) {
                    ("" + rawTitle);
                } else {
                    "";
                });
                val encMime = (if (rawMime != null) {
                    ("" + rawMime);
                } else {
                    "";
                });
                // Empty input skips decoding and yields null, which the elvis turns into the
                // default; for example, an absent mediaUrl gives an empty string, while a%20b
                // decodes to "a b".
                mediaUrl.value = (if (encUrl != "") {
                    decodeURIComponent(encUrl);
                } else {
                    null;
                }) ?: "";
                mediaTitle.value = (if (encTitle != "") {
                    decodeURIComponent(encTitle);
                } else {
                    null;
                }) ?: "";
                // Here the fallback is video/mp4 rather than empty, so mimeType=audio%2Fmpeg
                // becomes audio/mpeg and a missing or empty one restores the default.
                mimeType.value = (if (encMime != "") {
                    decodeURIComponent(encMime);
                } else {
                    null;
                }) ?: "video/mp4";
            });
            // The visibility ref is cleared before navigation starts, so the panel closes whether
            // or not navigateBack succeeds.
            val onClose = fun(){
                panelVisible.value = false;
                navigateBack(NavigateBackOptions(fail = fun(err: NavigateBackFail){
                    console.log("[dlna-cast] navigateBack failed");
                }));
            }
            ;
            // The returned render function reads the refs, so any change to them after onLoad
            // re-renders the panel with the new values.
            return fun(): Any? {
                val _component_dlna_cast_panel = resolveEasyComponent("dlna-cast-panel", GenComponentsDlnaCastPanelDlnaCastPanelClass);
                return _cE("view", _uM("class" to "dlna-page"), _uA(
                    _cV(_component_dlna_cast_panel, _uM("visible" to panelVisible.value, "media-url" to mediaUrl.value, "media-title" to mediaTitle.value, "mime-type" to mimeType.value, "onClose" to onClose), null, 8, _uA(
                        "visible",
                        "media-url",
                        "media-title",
                        "mime-type"
                    ))
                ));
            }
            ;
        }
        ;
        var inheritAttrs = true;
        var inject: Map<String, Map<String, Any?>> = _uM();
        var emits: Map<String, Any?> = _uM();
        val styles0: Map<String, Map<String, Map<String, Any?>>>
            get() {
                return _uM("dlna-page" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "display" to "flex", "flexDirection" to "column", "backgroundColor" to "rgba(0,0,0,0)")));
            }
        /**
         * Built from styles0 on first access and then reused, even though the styles0 getter
         * builds a fresh map on every call.
         */
        val styles: Map<String, Map<String, Map<String, Any?>>> by lazy { _nCS(_uA(styles0)) };
    }
}
