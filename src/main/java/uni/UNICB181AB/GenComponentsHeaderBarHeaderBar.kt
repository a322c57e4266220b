/*
 * Draws the app's top bar: a spacer as tall as the status bar, then a 44-high centred title row on
 * a red background. The status bar height, title and text colour are all read once in setup, so
 * later changes to the global style do not redraw it.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.extapi.getSystemInfoSync
import io.dcloud.uniapp.framework.__uniConfig
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._nCS
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue._pS
import io.dcloud.uniapp.vue.ref
import io.dcloud.uniapp.vue.shared._nS
import io.dcloud.uniapp.vue.shared._tD
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts._uM

open class GenComponentsHeaderBarHeaderBar : VueComponent {
    constructor(__ins: ComponentInternalInstance) : super(__ins)
    companion object {
        var setup = fun(__props: GenComponentsHeaderBarHeaderBar): Any? {
            // Held in a ref but never updated here. For example, a height of 24 becomes a style
            // height of "24px".
            val statusBarHeight = ref<Number>(getSystemInfoSync().statusBarHeight)
            // The title and its colour come from the app's global style.
            val title = "" + (__uniConfig.globalStyle.get("navigationBarTitleText") ?: "")
            // Only the exact value "white" gives white text; "black", a missing value or anything
            // else gives black.
            val textColor = if (__uniConfig.globalStyle.get("navigationBarTextStyle") == "white") "#ffffff" else "#000000"
            return fun(): Any? {
                return _cE("view", _uM("class" to "header-bar"), _uA(
                    _cE("view", _uM("class" to "status-bar", "style" to _nS(_uM("height" to (statusBarHeight.value.toString() + "px"))))),
                    _cE("view", _uM("class" to "title-bar"), _uA(
                        _cE("text", _uM("class" to "title-text", "style" to _nS(_uM("color" to textColor))), _tD(title), 1)
                    ))
                ))
            }
        }
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            _nCS(_uA(styles0))
        }
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                // The title bar height and font size are plain numbers, unlike the rpx strings
                // used by the other components.
                return _uM("header-bar" to _pS(_uM("backgroundColor" to "#e42417")), "title-bar" to _pS(_uM("height" to 44, "display" to "flex", "justifyContent" to "center", "alignItems" to "center")), "title-text" to _pS(_uM("fontSize" to 17)))
            }
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any>> = _uM()
        var emits: Map<String, Any?> = _uM()
        var props = _nP(_uM())
        var propsNeedCastKeys: UTSArray<String> = _uA()
        var components: Map<String, CreateVueComponent> = _uM()
    }
}
