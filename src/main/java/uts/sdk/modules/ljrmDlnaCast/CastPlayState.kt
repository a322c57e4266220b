/*
 * Play state that handleEvent builds from a playStateChanged event, using an empty state and 0 for
 * any missing field.
 */
package uts.sdk.modules.ljrmDlnaCast

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CastPlayState: UTSObject {
    @JsonNotNull
    open var state: String
    
    @JsonNotNull
    open var position: Number
    
    @JsonNotNull
    open var duration: Number
    constructor(state: String, position: Number, duration: Number) {
        this.state = state
        this.position = position
        this.duration = duration
    }
}
