/*
 * Connects the native DlnaCore to script callbacks: dlnaInit stores the callbacks and registers
 * handleEvent, which receives each event as a type plus JSON text. handleEvent parses that text,
 * fills missing fields with defaults and calls the matching callback. The other functions forward
 * control commands to DlnaCore using the device's controlUrl and serviceType. Events are handled
 * only between dlnaInit and dlnaRelease.
 */
package uts.sdk.modules.ljrmDlnaCast

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject

/**
 * Shared by dlnaInit, handleEvent and dlnaRelease; while it is null, every event is discarded.
 */
var savedCallbacks: DlnaCallbacks? = null;
/**
 * A missing key yields an empty string instead of null.
 */
fun safeString(obj: UTSJSONObject, key: String): String {
    return obj.getString(key) ?: "";
}
/**
 * A missing position or duration becomes 0, so the play state never carries null.
 */
fun safeNumber(obj: UTSJSONObject, key: String): Number {
    return obj.getNumber(key) ?: 0;
}
fun safeBoolean(obj: UTSJSONObject, key: String): Boolean {
    return obj.getBoolean(key) ?: false;
}
/**
 * Unknown event types, and payloads whose parse result is not a UTSJSONObject, are ignored without
 * any callback.
 */
fun handleEvent(eventType: String, jsonData: String): Unit {
    if (savedCallbacks === null) {
        return;
    }
    // A top-level var cannot be smart-cast, so it is copied to a local after the null check.
    val callbacks = savedCallbacks!!;
    when (eventType) {
        "deviceFound" -> 
            {
                val parsed = JSON.parse(jsonData);
                if (parsed is UTSJSONObject) {
                    callbacks.onDeviceFound(DlnaDevice(name = safeString(parsed, "name"), usn = safeString(parsed, "usn"), location = safeString(parsed, "location"), controlUrl = safeString(parsed, "controlUrl"), serviceType = safeString(parsed, "serviceType")));
                }
            }
        "deviceLost" -> 
            {
                val parsed = JSON.parse(jsonData);
                if (parsed is UTSJSONObject) {
                    // Only usn is read for a lost device; the other fields are set to empty
                    // strings.
                    callbacks.onDeviceLost(DlnaDevice(name = "", usn = safeString(parsed, "usn"), location = "", controlUrl = "", serviceType = ""));
                }
            }
        "playStateChanged" -> 
            {
                val parsed = JSON.parse(jsonData);
                if (parsed is UTSJSONObject) {
                    callbacks.onPlayStateChanged(CastPlayState(state = safeString(parsed, "state"), position = safeNumber(parsed, "position"), duration = safeNumber(parsed, "duration")));
                }
            }
        "castResult" -> 
            {
                val parsed = JSON.parse(jsonData);
                if (parsed is UTSJSONObject) {
                    // A missing success flag counts as false.
                    callbacks.onCastResult(safeBoolean(parsed, "success"), safeString(parsed, "msg"));
                }
            }
        "error" -> 
            {
                val parsed = JSON.parse(jsonData);
                if (parsed is UTSJSONObject) {
                    callbacks.onError(safeNumber(parsed, "code"), safeString(parsed, "msg"));
                }
            }
    }
}
fun dlnaInit(callbacks: DlnaCallbacks): Unit {
    savedCallbacks = callbacks;
    // A second call overwrites savedCallbacks, so only the latest handlers receive events.
    DlnaCore.setCallback({ eventType: String, jsonData: String -> handleEvent(eventType, jsonData) });
}
val dlnaStartSearch = fun(): Unit {
    DlnaCore.startSearch();
};
val dlnaStopSearch = fun(): Unit {
    DlnaCore.stopSearch();
};
val dlnaCast = fun(device: DlnaDevice, media: CastMediaInfo): Unit {
    DlnaCore.cast(device.controlUrl, device.serviceType, media.url, media.title, media.mimeType);
};
val dlnaPlay = fun(device: DlnaDevice): Unit {
    DlnaCore.play(device.controlUrl, device.serviceType);
};
val dlnaPause = fun(device: DlnaDevice): Unit {
    DlnaCore.pause(device.controlUrl, device.serviceType);
};
val dlnaStop = fun(device: DlnaDevice): Unit {
    DlnaCore.stop(device.controlUrl, device.serviceType);
};
val dlnaSeek = fun(device: DlnaDevice, position: Number): Unit {
    // The position is cut to a whole Long before it reaches the core, for example 12.7 becomes 12.
    DlnaCore.seek(device.controlUrl, device.serviceType, position.toLong());
};
val dlnaGetPosition = fun(device: DlnaDevice): Unit {
    DlnaCore.getPosition(device.controlUrl, device.serviceType);
};
/**
 * Callbacks are cleared right after the core is released. DlnaCore posts its events to the main
 * thread, so an event sent during release arrives after that and is dropped.
 */
val dlnaRelease = fun(): Unit {
    DlnaCore.release();
    savedCallbacks = null;
};
