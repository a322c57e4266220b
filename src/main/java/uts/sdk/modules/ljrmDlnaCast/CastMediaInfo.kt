/*
 * Describes the media to cast; dlnaCast passes url, title and mimeType, all required strings,
 * straight to DlnaCore.cast.
 */
package uts.sdk.modules.ljrmDlnaCast

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CastMediaInfo: UTSObject {
    @JsonNotNull
    open var url: String
    
    @JsonNotNull
    open var title: String
    
    @JsonNotNull
    open var mimeType: String
    constructor(url: String, title: String, mimeType: String) {
        this.url = url
        this.title = title
        this.mimeType = mimeType
    }
}
