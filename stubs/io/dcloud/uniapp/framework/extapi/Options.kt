// Stand-in for the host runtime (io.dcloud.uniapp.framework.extapi): option types of the routing
// and navigation-bar calls.
package io.dcloud.uniapp.framework.extapi

/**
 * Only errMsg is carried in this stub, unlike uni-app x, whose routing failures are UniError
 * objects that also hold errSubject and errCode.
 */
open class NavigateToFail(val errMsg: String) {
    override fun toString(): String = errMsg
}
typealias RedirectToFail = NavigateToFail
typealias NavigateBackFail = NavigateToFail

class NavigateToOptions(val url: String, val success: ((Any?) -> Unit)? = null, val fail: ((NavigateToFail) -> Unit)? = null, val complete: ((Any?) -> Unit)? = null)
class RedirectToOptions(val url: String, val success: ((Any?) -> Unit)? = null, val fail: ((RedirectToFail) -> Unit)? = null, val complete: ((Any?) -> Unit)? = null)
class ReLaunchOptions(val url: String, val success: ((Any?) -> Unit)? = null, val fail: ((NavigateToFail) -> Unit)? = null, val complete: ((Any?) -> Unit)? = null)
class NavigateBackOptions(val delta: Number? = null, val success: ((Any?) -> Unit)? = null, val fail: ((NavigateBackFail) -> Unit)? = null, val complete: ((Any?) -> Unit)? = null)
class SetNavigationBarColorOptions(val frontColor: String, val backgroundColor: String, val success: ((Any?) -> Unit)? = null, val fail: ((Any?) -> Unit)? = null, val complete: ((Any?) -> Unit)? = null)
class SetNavigationBarTitleOptions(val title: String, val success: ((Any?) -> Unit)? = null, val fail: ((Any?) -> Unit)? = null, val complete: ((Any?) -> Unit)? = null)
