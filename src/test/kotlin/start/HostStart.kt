package start

import android.app.NotificationManager
import android.content.Intent
import android.view.KeyEvent
import io.dcloud.uniapp.extapi.HostUi
import io.dcloud.uniapp.framework.UniSliderChangeEvent
import io.dcloud.uniapp.extapi.getBackgroundAudioManager
import io.dcloud.uniapp.runtime.HostLog
import io.dcloud.uniapp.runtime.UniSwiperChangeEvent
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testsupport.AppHost
import testsupport.SpeechEngine
import uts.sdk.modules.DCloudUniPush.HostPush
import uts.sdk.modules.DCloudUniVideo.UniVideoTimeUpdateEvent
import uts.sdk.modules.DCloudUniVideo.UniVideoTimeUpdateEventDetail
import uts.sdk.modules.DCloudUniWebView.UniWebViewElement

/**
 * The start: the app as the host runs it on an emulated phone, with the stand-in backend on this
 * machine. The host's events come from the `events` property, separated by ";":
 * wait MS | tap .class-or-text | back | modal confirm|cancel | sheet N | page {json} | push {json} | tree
 * | slide .class-or-text VALUE (a slider's change) | video ended|time SECONDS (the fullscreen video reports)
 * | link URL (the page in the web-view follows a link)
 * | audio ended|prev|next (the background audio manager) | media play|pause|next|prev|stop (notification buttons)
 * | relaunch [{json}] (a new launch, with what the app stored) | notifications on|off | swipe .class N
 * | hang on|off (web-view loads never start) | slow PATH MS (the backend answers late) | serve PATH {json} (its answer from now on)
 * | clock MS (the app's clock alone)
 * | otherapp play|record|stop | key PLAY_PAUSE|PLAY|PAUSE|NEXT|PREVIOUS|STOP (a headset button) | video controls | phone
 * | grant PERMISSION (the user allows it when asked) | installer PACKAGE (the store that installed the app, from the next relaunch)
 * | user N (the phone's user that runs the app, from the next relaunch)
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
                    "page" -> if (host.nodes().any { it.element is UniWebViewElement }) host.pageMessage(arg) else println("  the page has no web-view")
                    "push" -> { HostPush.tap(JSON.parse(arg) as UTSJSONObject); host.settle() }
                    "slide" -> host.fire(arg.substringBeforeLast(" "), "onChange", UniSliderChangeEvent(UniSliderChangeEvent.UniSliderChangeEventDetail(arg.substringAfterLast(" ").toDouble())))
                    "video" -> {
                        if (arg == "ended") host.video().fire("onEnded")
                        else if (arg == "controls") host.video().toggleControls()
                        else host.video().fire("onTimeupdate", UniVideoTimeUpdateEvent(UniVideoTimeUpdateEventDetail(arg.substringAfter(" ").toDouble(), 0)))
                        host.settle()
                    }
                    "link" -> { host.webview().follow(arg); host.settle() }
                    "audio" -> { getBackgroundAudioManager().emit(arg); host.settle() }
                    "media" -> { host.activity.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra("action", arg)); host.settle() }
                    "relaunch" -> host.relaunch(if (arg.isEmpty()) UTSJSONObject() else JSON.parse(arg) as UTSJSONObject)
                    "notifications" -> shadowOf(host.activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(arg == "on")
                    "swipe" -> host.fire(arg.substringBeforeLast(" "), "onChange", UniSwiperChangeEvent(UniSwiperChangeEvent.UniSwiperChangeEventDetail(arg.substringAfterLast(" ").toInt())))
                    "hang" -> UniWebViewElement.hung = arg == "on"
                    "slow" -> host.backend.delays[arg.substringBefore(" ")] = arg.substringAfter(" ").toLong()
                    "serve" -> host.backend.responses[arg.substringBefore(" ")] = arg.substringAfter(" ")
                    "clock" -> host.clock(arg.toLong())
                    "otherapp" -> host.otherApp(arg == "play", arg == "record")
                    "grant" -> shadowOf(host.activity.application).grantPermissions(arg)
                    "user" -> host.user = arg.toInt()
                    "installer" -> shadowOf(host.activity.packageManager).setInstallSourceInfo(host.activity.packageName, null, arg)
                    "key" -> {
                        // A press: the key goes down, then up.
                        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                            val key = KeyEvent(action, KeyEvent::class.java.getField("KEYCODE_MEDIA_$arg").getInt(null))
                            host.activity.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key))
                            host.settle()
                        }
                    }
                    "phone" -> print(host.phone())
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
