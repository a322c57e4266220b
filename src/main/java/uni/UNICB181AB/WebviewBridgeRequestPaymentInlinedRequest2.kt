/*
 * A TypeToken subclass that captures UTSJSONObject as its runtime generic type.
 */
package uni.UNICB181AB

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.gson.reflect.TypeToken

internal class WebviewBridgeRequestPaymentInlinedRequest2: TypeToken<UTSJSONObject> {
    constructor(): super() 
}
