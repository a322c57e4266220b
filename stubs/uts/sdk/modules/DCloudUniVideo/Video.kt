// Stand-in for the host runtime's video element and its context: it keeps what it was told (source,
// position, rate, play state, fullscreen) and reports fullscreen changes; the host reports the end
// of a video, time updates and taps that toggle its controls.
package uts.sdk.modules.DCloudUniVideo

import io.dcloud.uniapp.runtime.HostLog
import io.dcloud.uniapp.vue.invokeHandler
import io.dcloud.uts.Map
import uts.sdk.modules.DCloudUniNetwork.HostNetwork

class RequestFullScreenOptions(val direction: Number? = null)
class UniVideoFullScreenChangeEventDetail(val fullScreen: Boolean, val direction: String)
class UniVideoFullScreenChangeEvent(val detail: UniVideoFullScreenChangeEventDetail)
class UniVideoTimeUpdateEventDetail(val currentTime: Number, val duration: Number)
class UniVideoTimeUpdateEvent(val detail: UniVideoTimeUpdateEventDetail)
class UniVideoControlsToggleEventDetail(val show: Boolean)
class UniVideoControlsToggleEvent(val detail: UniVideoControlsToggleEventDetail)

open class VideoContext {
    var props: Map<String, Any?> = Map()
    var playing = false
    var position: Number = 0
    var rate: Number = 1
    var fullScreen = false
    var controlsShown = true

    fun fire(event: String, arg: Any? = null) {
        invokeHandler(props.get(event), listOf(arg))
    }

    /** A tap on the player: its controls hide or show, and it reports which. */
    fun toggleControls() {
        controlsShown = !controlsShown
        fire("onControlstoggle", UniVideoControlsToggleEvent(UniVideoControlsToggleEventDetail(controlsShown)))
    }

    fun play() { playing = true; HostLog.add("video play " + props.get("src")) }
    fun pause() { playing = false; HostLog.add("video pause") }
    fun stop() { playing = false; HostLog.add("video stop") }
    fun seek(position: Number) { this.position = position; HostLog.add("video seek " + position) }
    fun playbackRate(rate: Number) { this.rate = rate; HostLog.add("video rate " + rate) }

    fun requestFullScreen(options: RequestFullScreenOptions?) {
        fullScreen = true
        HostLog.add("video fullscreen on")
        HostNetwork.onMain { fire("onFullscreenchange", UniVideoFullScreenChangeEvent(UniVideoFullScreenChangeEventDetail(true, "horizontal"))) }
    }

    fun exitFullScreen() {
        if (!fullScreen) return
        fullScreen = false
        HostLog.add("video fullscreen off")
        HostNetwork.onMain { fire("onFullscreenchange", UniVideoFullScreenChangeEvent(UniVideoFullScreenChangeEventDetail(false, "vertical"))) }
    }
}
