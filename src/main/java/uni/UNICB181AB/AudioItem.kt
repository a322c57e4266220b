package uni.UNICB181AB

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 类型定义
open class AudioItem(
    @JsonNotNull
    var title: String,

    @JsonNotNull
    var cover: String,
    
    @JsonNotNull
    var src: String,

    var url: String? = null,
    var artist: String? = null

) : UTSObject()
