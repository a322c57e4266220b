package start

import android.content.Intent
import io.dcloud.uniapp.extapi.HostUi
import io.dcloud.uniapp.framework.UniSliderChangeEvent
import io.dcloud.uniapp.extapi.getBackgroundAudioManager
import io.dcloud.uniapp.runtime.HostLog
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testsupport.AppHost
import testsupport.SpeechEngine
import uts.sdk.modules.DCloudUniPush.HostPush
import uts.sdk.modules.DCloudUniVideo.UniVideoTimeUpdateEvent
import uts.sdk.modules.DCloudUniVideo.UniVideoTimeUpdateEventDetail

/**
 * The start: the app as the host runs it on an emulated phone, with the stand-in backend on this
 * machine. The host's events come from the `events` property, separated by ";":
 * wait MS | tap .class-or-text | back | modal confirm|cancel | sheet N | page {json} | push {json} | tree
 * | slide .class-or-text VALUE (a slider's change) | video ended|time SECONDS (the fullscreen video reports)
 * | link URL (the page in the web-view follows a link)
 * | audio ended|prev|next (the background audio manager) | media play|pause|next|prev|stop (notification buttons)
 * and the launch query from `query` ({json}). It prints what the app did and the top page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SpeechEngine::class])
class HostStart {
    @Test
    fun run() {
        HostLog.echo = true
        val query = System.getProperty("query")?.let { JSON.parse(it) as UTSJSONObject } ?: UTSJSONObject()
        println("> start")
        val host = AppHost().start(query, agreed = false)
        try {
            for (raw in (System.getProperty("events") ?: "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
                println("> $raw")
                val word = raw.substringBefore(" ")
                val arg = raw.substringAfter(" ", "").trim()
                when (word) {
                    "wait" -> host.live(arg.toLong())
                    "tap" -> host.tap(arg)
                    "back" -> host.back()
                    "modal" -> host.answerModal(arg == "confirm")
                    "sheet" -> { HostUi.answerActionSheet(arg.toInt()); host.settle() }
                    "page" -> host.pageMessage(arg)
                    "push" -> { HostPush.tap(JSON.parse(arg) as UTSJSONObject); host.settle() }
                    "slide" -> host.fire(arg.substringBeforeLast(" "), "onChange", UniSliderChangeEvent(UniSliderChangeEvent.UniSliderChangeEventDetail(arg.substringAfterLast(" ").toDouble())))
                    "video" -> {
                        if (arg == "ended") host.video().fire("onEnded")
                        else host.video().fire("onTimeupdate", UniVideoTimeUpdateEvent(UniVideoTimeUpdateEventDetail(arg.substringAfter(" ").toDouble(), 0)))
                        host.settle()
                    }
                    "link" -> { host.webview().follow(arg); host.settle() }
                    "audio" -> { getBackgroundAudioManager().emit(arg); host.settle() }
                    "media" -> { host.activity.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra("action", arg)); host.settle() }
                    "tree" -> print(host.tree())
                    else -> println("  unknown event: $raw")
                }
            }
            println("> page " + host.route())
            print(host.tree())
        } finally {
            host.stop()
        }
    }
}
