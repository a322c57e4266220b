/*
 * Describes a discovered renderer; controlUrl and serviceType are the only fields the control
 * functions pass to DlnaCore.
 */
package uts.sdk.modules.ljrmDlnaCast

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DlnaDevice: UTSObject {
    @JsonNotNull
    open var name: String
    
    @JsonNotNull
    open var usn: String
    
    @JsonNotNull
    open var location: String
    
    @JsonNotNull
    open var controlUrl: String
    
    @JsonNotNull
    open var serviceType: String
    constructor(name: String, usn: String, location: String, controlUrl: String, serviceType: String) {
        this.name = name
        this.usn = usn
        this.location = location
        this.controlUrl = controlUrl
        this.serviceType = serviceType
    }
}
