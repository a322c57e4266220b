/*
 * Bundles the five handlers given to dlnaInit; handleEvent calls exactly one of them for each
 * recognised event type. All five are required non-null function values, so a caller cannot leave
 * any handler out.
 */
package uts.sdk.modules.ljrmDlnaCast

import io.dcloud.uts.UTSObject

open class DlnaCallbacks: UTSObject {
    open var onDeviceFound: (device: DlnaDevice) -> Unit
    
    /**
     * For a lost device only usn is filled; the other DlnaDevice fields arrive as empty strings.
     */
    open var onDeviceLost: (device: DlnaDevice) -> Unit
    
    open var onPlayStateChanged: (state: CastPlayState) -> Unit
    
    open var onCastResult: (success: Boolean, msg: String) -> Unit
    
    open var onError: (code: Number, msg: String) -> Unit
    constructor(onDeviceFound: (device: DlnaDevice) -> Unit, onDeviceLost: (device: DlnaDevice) -> Unit, onPlayStateChanged: (state: CastPlayState) -> Unit, onCastResult: (success: Boolean, msg: String) -> Unit, onError: (code: Number, msg: String) -> Unit) {
        this.onDeviceFound = onDeviceFound
        this.onDeviceLost = onDeviceLost
        this.onPlayStateChanged = onPlayStateChanged
        this.onCastResult = onCastResult
        this.onError = onError
    }
}
