// Stand-in for the host runtime's background audio manager: it keeps what it was told and reports
// play, pause, stop, ended, prev, next and errors to its listeners when the host (or a call) says so.
package uts.sdk.modules.DCloudUniGetBackgroundAudioManager

import io.dcloud.uniapp.runtime.HostLog

open class BackgroundAudioManager {
    open var src: String = ""
    open var title: String = ""
    open var singer: String = ""
    open var coverImgUrl: String = ""
    open var protocol: String = "http"
    open var cache: Boolean = true
    open var paused: Boolean = true

    private val listeners = HashMap<String, MutableList<(Any?) -> Unit>>()

    private fun on(event: String, callback: (Any?) -> Unit) {
        listeners.getOrPut(event) { mutableListOf() }.add(callback)
    }

    /** Reports an event to its listeners: the host calls it for "ended", "error", "prev" and "next". */
    fun emit(event: String, result: Any? = null) {
        listeners[event]?.toList()?.forEach { it(result) }
    }

    open fun play() {
        paused = false
        HostLog.add("audio play " + src + " (" + title + ")")
        emit("play")
    }

    open fun pause() {
        paused = true
        HostLog.add("audio pause")
        emit("pause")
    }

    open fun stop() {
        paused = true
        HostLog.add("audio stop")
        emit("stop")
    }

    open fun onPlay(callback: (result: Any?) -> Unit) = on("play", callback)
    open fun onPause(callback: (result: Any?) -> Unit) = on("pause", callback)
    open fun onStop(callback: (result: Any?) -> Unit) = on("stop", callback)
    open fun onEnded(callback: (result: Any?) -> Unit) = on("ended", callback)
    open fun onError(callback: (result: Any?) -> Unit) = on("error", callback)
    open fun onPrev(callback: (result: Any?) -> Unit) = on("prev", callback)
    open fun onNext(callback: (result: Any?) -> Unit) = on("next", callback)
}
