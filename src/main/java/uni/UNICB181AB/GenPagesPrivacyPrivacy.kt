/*
 * Shows the user agreement and privacy policy text with two buttons, and decides whether the app
 * may start. Agreeing stores a timestamp under privacy_policy_agreed, registers the push client id
 * and relaunches to the index page; GenApp checks only that this key is non-null. Disagreeing
 * exits the app without storing anything, so the next launch lands here again.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.extapi.exit
import io.dcloud.uniapp.extapi.reLaunch
import io.dcloud.uniapp.extapi.setStorageSync
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.extapi.ReLaunchOptions
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._nCS
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue._pS
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts._uM

open class GenPagesPrivacyPrivacy : Page {
    constructor(__ins: ComponentInternalInstance, __renderer: String) : super(__ins, __renderer) {}
    companion object {
        var setup = fun(__props: GenPagesPrivacyPrivacy): Any? {
            // Agreeing is remembered, so later launches go straight to the index page.
            val onAgree = fun() {
                // Stored before reLaunch, so the index page and any later show query or push tap
                // already see the agreement.
                setStorageSync("privacy_policy_agreed", Date.now())
                // Runs here because the launch handler skips it until the user agrees.
                savePushClientId()
                reLaunch(ReLaunchOptions(url = "/pages/index/index"))
            }
            val onDisagree = fun() {
                exit(null)
            }
            // The page reads no state, so the render function always builds the same tree.
            return fun(): Any? {
                return _cE("view", _uM("class" to "privacy-page"), _uA(
                    _cE("text", _uM("class" to "privacy-title"), "用户协议与隐私政策"),
                    _cE("text", _uM("class" to "privacy-content"), "欢迎使用示例应用。我们会按照用户协议与隐私政策收集和使用您的信息，用于提供资讯浏览、分享、播放和消息推送等服务。请您阅读并同意后开始使用。"),
                    _cE("view", _uM("class" to "privacy-btn privacy-agree", "onClick" to onAgree), _uA(
                        _cE("text", _uM("class" to "privacy-agree-text"), "同意")
                    )),
                    _cE("view", _uM("class" to "privacy-btn privacy-disagree", "onClick" to onDisagree), _uA(
                        _cE("text", _uM("class" to "privacy-disagree-text"), "不同意并退出")
                    ))
                ))
            }
        }
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            _nCS(_uA(styles0))
        }
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                // Both buttons share the privacy-btn shape, an 88rpx pill with a 44rpx radius, and
                // differ only in colour: red with white text to agree, white with gray text to
                // disagree.
                return _uM("privacy-page" to _pS(_uM("flex" to 1, "padding" to "60rpx", "backgroundColor" to "#f5f5f5")), "privacy-title" to _pS(_uM("fontSize" to "40rpx", "color" to "#333333", "marginBottom" to "30rpx")), "privacy-content" to _pS(_uM("fontSize" to "30rpx", "color" to "#666666", "lineHeight" to "48rpx")), "privacy-btn" to _pS(_uM("marginTop" to "40rpx", "height" to "88rpx", "borderRadius" to "44rpx", "justifyContent" to "center", "alignItems" to "center")), "privacy-agree" to _pS(_uM("backgroundColor" to "#e42417")), "privacy-agree-text" to _pS(_uM("fontSize" to "32rpx", "color" to "#ffffff")), "privacy-disagree" to _pS(_uM("backgroundColor" to "#ffffff")), "privacy-disagree-text" to _pS(_uM("fontSize" to "32rpx", "color" to "#999999")))
            }
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any>> = _uM()
        var emits: Map<String, Any?> = _uM()
        var props = _nP(_uM())
        var propsNeedCastKeys: UTSArray<String> = _uA()
        var components: Map<String, CreateVueComponent> = _uM()
    }
}
