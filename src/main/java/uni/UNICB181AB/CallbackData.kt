package uni.UNICB181AB

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 定义回调数据的类型
open class CallbackData(
    @JsonNotNull
    var code: Number,
    
    @JsonNotNull
    var msg: String,

    @JsonNotNull
    var data: Any
) : UTSObject()
