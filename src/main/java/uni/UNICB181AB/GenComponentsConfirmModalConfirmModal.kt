/*
 * Renders a confirm dialog driven entirely by its props. When visible is false the render function
 * yields a v-if placeholder; otherwise it draws a dimmed full-screen mask with a title, body text,
 * and cancel and confirm buttons. Tapping a button only emits cancel or confirm with no arguments.
 * The modal never changes visible itself, so the parent must hide it in response to either event.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue._cC
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._nCS
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue._pS
import io.dcloud.uniapp.vue.getCurrentInstance
import io.dcloud.uniapp.vue.shared._tD
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts._uM

open class GenComponentsConfirmModalConfirmModal : VueComponent {
    constructor(__ins: ComponentInternalInstance) : super(__ins)
    open var visible: Boolean by `$props`
    open var title: String by `$props`
    open var content: String by `$props`
    open var confirmText: String by `$props`
    open var cancelText: String by `$props`
    companion object {
        var setup = fun(props: GenComponentsConfirmModalConfirmModal): Any? {
            // Captured during setup so the emit closures can use it later from the click handlers.
            val _instance = getCurrentInstance()!!
            fun emit(event: String, vararg args: Any?) {
                _instance.emit(event, *args)
            }
            val onConfirm = fun() {
                emit("confirm")
            }
            val onCancel = fun() {
                emit("cancel")
            }
            return fun(): Any? {
                // A comment node keeps the place in the tree while nothing is shown.
                if (!props.visible) {
                    return _cC("v-if", true)
                }
                // Cancel is placed first in the row, so it sits to the left of confirm.
                return _cE("view", _uM("class" to "modal-mask"), _uA(
                    _cE("view", _uM("class" to "modal-box"), _uA(
                        _cE("text", _uM("class" to "modal-title"), _tD(props.title), 1),
                        _cE("text", _uM("class" to "modal-content"), _tD(props.content), 1),
                        _cE("view", _uM("class" to "modal-buttons"), _uA(
                            _cE("view", _uM("class" to "modal-btn modal-cancel", "onClick" to onCancel), _uA(
                                _cE("text", _uM("class" to "modal-cancel-text"), _tD(props.cancelText), 1)
                            )),
                            _cE("view", _uM("class" to "modal-btn modal-confirm", "onClick" to onConfirm), _uA(
                                _cE("text", _uM("class" to "modal-confirm-text"), _tD(props.confirmText), 1)
                            ))
                        ))
                    ))
                ))
            }
        }
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            _nCS(_uA(styles0))
        }
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                // The mask is fixed to all four edges in half-transparent black and centres the
                // box. Each button has flex 1, so the two split the 560rpx box evenly at 96rpx
                // tall, and the confirm label uses the app's red.
                return _uM("modal-mask" to _pS(_uM("position" to "fixed", "top" to 0, "left" to 0, "right" to 0, "bottom" to 0, "backgroundColor" to "rgba(0,0,0,0.5)", "justifyContent" to "center", "alignItems" to "center")), "modal-box" to _pS(_uM("width" to "560rpx", "backgroundColor" to "#ffffff", "borderRadius" to "16rpx")), "modal-title" to _pS(_uM("fontSize" to "34rpx", "color" to "#333333", "textAlign" to "center", "paddingTop" to "40rpx")), "modal-content" to _pS(_uM("fontSize" to "30rpx", "color" to "#666666", "textAlign" to "center", "padding" to "30rpx")), "modal-buttons" to _pS(_uM("display" to "flex", "flexDirection" to "row", "borderTop" to "1px solid #eeeeee")), "modal-btn" to _pS(_uM("flex" to 1, "height" to "96rpx", "justifyContent" to "center", "alignItems" to "center")), "modal-cancel-text" to _pS(_uM("fontSize" to "32rpx", "color" to "#666666")), "modal-confirm-text" to _pS(_uM("fontSize" to "32rpx", "color" to "#e42417")))
            }
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any>> = _uM()
        /**
         * Both events are declared with no validator.
         */
        var emits: Map<String, Any?> = _uM("confirm" to null, "cancel" to null)
        /**
         * With nothing passed, the modal is hidden, the title and content are empty, and the
         * buttons show the standard confirm and cancel labels.
         */
        var props = _nP(_uM("visible" to _uM("type" to "Boolean", "default" to false), "title" to _uM("type" to "String", "default" to ""), "content" to _uM("type" to "String", "default" to ""), "confirmText" to _uM("type" to "String", "default" to "确定"), "cancelText" to _uM("type" to "String", "default" to "取消")))
        /**
         * All five props are listed for casting to their declared types.
         */
        var propsNeedCastKeys: UTSArray<String> = _uA("visible", "title", "content", "confirmText", "cancelText")
        var components: Map<String, CreateVueComponent> = _uM()
    }
}
