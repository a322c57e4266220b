package uni.UNICB181AB

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 定义桥接消息的类型
open class BridgeMessage(
    @JsonNotNull
    var action: String,

    @JsonNotNull
    var data: Any,

    @JsonNotNull
    var callbackName: String
    
) : UTSObject()
