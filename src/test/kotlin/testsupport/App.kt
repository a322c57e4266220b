package testsupport

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ActivityInfo
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.View
import io.dcloud.uniapp.extapi.HostUi
import io.dcloud.uniapp.extapi.resetHost
import io.dcloud.uniapp.framework.Router
import io.dcloud.uniapp.runtime.HostLog
import io.dcloud.uniapp.runtime.UniNativeApp
import io.dcloud.uniapp.vue.VNode
import io.dcloud.uniapp.vue.elementsById
import io.dcloud.uniapp.vue.invokeHandler
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.backend.BackendServer
import stubs.dlna.StandInRenderer
import uni.UNICB181AB.UniAppConfig
import uni.UNICB181AB._cachedInstallInfo
import uni.UNICB181AB._elapsedPlayTime
import uni.UNICB181AB._playTimerId
import uni.UNICB181AB._sleepDuration
import uni.UNICB181AB.audioMonitorEnsured
import uni.UNICB181AB.externalAudioActive
import uni.UNICB181AB.hasWechatRegistered
import uni.UNICB181AB.main
import uts.sdk.modules.DCloudUniNetwork.HostNetwork
import uts.sdk.modules.DCloudUniVideo.VideoContext
import uts.sdk.modules.DCloudUniWebView.UniWebViewElement
import uts.sdk.modules.ljrmTts.TtsNative
import java.time.Duration

/** The uid of another app on the phone that plays or records audio. */
const val OTHER_APP_UID = 10077

/** The host's part: starts the app as the host does and lets the host's events arrive. */
class AppHost(
    val backend: BackendServer = BackendServer().start(),
    val renderer: StandInRenderer = StandInRenderer("Living Room TV").apply { start("127.0.0.2", 0) },
) {
    lateinit var activity: Activity
    /** The phone's user the app runs under (0, the owner; another number is a second user or a work profile), from the next start on. */
    var user = 0
    lateinit var app: UniNativeApp

    fun start(query: UTSJSONObject = UTSJSONObject(), agreed: Boolean = true, settle: Boolean = true, before: () -> Unit = {}): AppHost {
        System.setProperty("uni.hosts", backend.hostsSetting)
        HostNetwork.mapUrlFetches()
        System.setProperty("dlna.ssdp.address", "127.0.0.2")
        System.setProperty("dlna.ssdp.port", renderer.ssdpPort.toString())
        resetHost()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.hostActivity = activity
        ordinaryPhone()
        newProcess()
        if (agreed) io.dcloud.uniapp.extapi.setStorageSync("privacy_policy_agreed", 1)
        before()
        app = UniNativeApp(activity, query, UniAppConfig())
        main(app)
        if (settle) settle() else shadowOf(Looper.getMainLooper()).idle()
        return this
    }

    /** An ordinary phone: the app installed under /data/app (with its launcher entry), its data under /data/user/<user>, and a web browser. */
    private fun ordinaryPhone() {
        val pkg = activity.packageName
        val pm = shadowOf(activity.packageManager)
        for (info in listOf(activity.applicationInfo, pm.getInternalMutablePackageInfo(pkg).applicationInfo!!)) {
            info.sourceDir = "/data/app/$pkg-1/base.apk"
            info.dataDir = "/data/user/$user/$pkg"
        }
        val launcher = ComponentName(pkg, activity.javaClass.name)
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val browser = ComponentName("com.android.browser", "com.android.browser.BrowserActivity")
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("https")
        })
        // The speech engine is an installed package with its own uid, and the phone's default engine.
        val engine = ComponentName(SpeechEngine.PACKAGE, SpeechEngine.PACKAGE + ".SpeechService")
        if (activity.packageManager.queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0).isEmpty()) {
            pm.addServiceIfNotPresent(engine)
            pm.addIntentFilterForService(engine, IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
            pm.getInternalMutablePackageInfo(SpeechEngine.PACKAGE).applicationInfo!!.uid = SpeechEngine.UID
        }
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.TTS_DEFAULT_SYNTH, SpeechEngine.PACKAGE)
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "5f2c9a61d03e47b8")
    }

    /** A launch is a new process: nothing the app kept in memory before is there, and the speech engine binds anew. */
    private fun newProcess() {
        _cachedInstallInfo = null
        _sleepDuration = 0
        _elapsedPlayTime = 0
        _playTimerId = null
        externalAudioActive = false
        hasWechatRegistered = false
        audioMonitorEnsured = false
        for (name in listOf("isInitialized", "isInitializing", "isSpeaking", "isPaused", "tts", "mediaSession", "mediaButtonReceiver",
                "monitorRegistered", "audioManager", "playbackCallback", "recordingCallback", "myUid", "engineUid",
                "externalActive", "playbackExternal", "recordingExternal")) {
            val field = TtsNative::class.java.getDeclaredField(name).apply { isAccessible = true }
            when (field.type) {
                Boolean::class.javaPrimitiveType -> field.setBoolean(null, false)
                Int::class.javaPrimitiveType -> field.setInt(null, -1)
                else -> field.set(null, null)
            }
        }
    }

    /** Runs what is due on the main Looper, waiting (in real time, bounded) for network answers. */
    fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 5000
        do {
            looper.idle()
            startActivities()
            if (HostNetwork.inFlight.get() == 0) {
                looper.idle()
                if (HostNetwork.inFlight.get() == 0) break
            }
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /** Activities that Android started for the app, oldest first (WeChat's answers aside). */
    val started = mutableListOf<Intent>()

    /** Android starts what the app asked for: WeChat's answers reach its entry activities, and other starts are logged and kept. */
    private fun startActivities() {
        while (true) {
            val intent = shadowOf(activity).nextStartedActivity ?: return
            if (intent.component?.className?.startsWith(activity.packageName + ".wxapi.") == true) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
                shadowOf(Looper.getMainLooper()).idle()
            } else {
                HostLog.add("activity started: " + listOfNotNull(intent.action, intent.dataString, intent.component?.flattenToShortString()).joinToString(" "))
                started.add(intent)
            }
        }
    }

    /** Time passes on the app's clock alone; answers still on the network stay there. */
    fun clock(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Time passes on the app's clock. */
    fun advance(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 250)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            settle()
            left -= step
        }
    }

    /** Time passes on the app's clock and the wall clock together, for answers from other threads (casting). */
    fun live(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 50)
            Thread.sleep(step)
            advance(step)
            left -= step
        }
    }

    /** Runs what is due until [done] holds, waiting for answers from other threads (at most 15 s). */
    fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            settle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** The same app launched again, with what it stored, on the same phone (a hung web-view stays hung). */
    fun relaunch(query: UTSJSONObject = UTSJSONObject()): AppHost {
        val hung = UniWebViewElement.hung
        return start(query, agreed = false, before = { UniWebViewElement.hung = hung })
    }

    /** Another app's player or recorder starts or stops: the phone reports the active playback and recording configurations to the app's listeners. */
    fun otherApp(playing: Boolean, recording: Boolean = false) {
        val am = activity.applicationContext.getSystemService(AudioManager::class.java)!!
        val audio = shadowOf(am)
        audio.setActivePlaybackConfigurationsFor(if (playing) listOf(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()) else emptyList(), false)
        for (config in am.activePlaybackConfigurations) ReflectionHelpers.setField(config, "mClientUid", OTHER_APP_UID)
        for (listener in ReflectionHelpers.getField<Set<AudioManager.AudioPlaybackCallback>>(audio, "audioPlaybackCallbacks").toList()) {
            listener.onPlaybackConfigChanged(am.activePlaybackConfigurations)
        }
        val recordings = if (recording) listOf(audio.createActiveRecordingConfiguration(1, MediaRecorder.AudioSource.MIC, "com.example.recorder")) else emptyList()
        for (config in recordings) ReflectionHelpers.setField(config, "mClientUid", OTHER_APP_UID)
        audio.setActiveRecordingConfigurations(recordings, true)
        settle()
    }

    /** The phone's state: the requested screen orientation, keep-screen-on, the window's gray layer and the app's notifications. */
    fun phone(): String {
        val orientation = mapOf(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED to "unspecified", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE to "landscape", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT to "portrait")[activity.requestedOrientation] ?: activity.requestedOrientation.toString()
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() + " / " + it.extras.getCharSequence(Notification.EXTRA_TEXT) }
        return "orientation $orientation, keep screen on ${HostUi.keepScreenOn}, gray layer ${activity.window.decorView.layerType != View.LAYER_TYPE_NONE}, notifications $notifications\n"
    }

    fun stop() {
        backend.stop()
        renderer.stop()
    }

    fun route(): String = Router.top()?.route ?: ""

    fun nodes(): List<VNode> {
        val out = mutableListOf<VNode>()
        Router.top()?.instance?.walk { out.add(it) }
        return out
    }

    private fun classes(n: VNode) = ((n.props?.get("class") as? String) ?: "").split(" ")

    /** Whether the node has that class (".name"), or that text, or that tag. */
    private fun matches(n: VNode, selector: String) =
        if (selector.startsWith(".")) selector.substring(1) in classes(n) else n.text() == selector || n.tag == selector

    /** The first node that matches. */
    fun find(selector: String): VNode? = nodes().firstOrNull { matches(it, selector) }

    /** Taps an element: the node, or the nearest one around it that listens for clicks. */
    fun tap(selector: String) {
        val path = mutableListOf<VNode>()
        fun search(n: VNode): Boolean {
            path.add(n)
            if (matches(n, selector)) return true
            val sub = n.component?.subTree
            if (sub != null) { if (search(sub)) return true } else for (c in n.childNodes()) if (search(c)) return true
            path.removeAt(path.size - 1)
            return false
        }
        val root = Router.top()?.instance?.subTree ?: error("no page")
        check(search(root)) { "nothing matches $selector on ${route()}" }
        val target = path.lastOrNull { it.props?.get("onClick") != null } ?: error("$selector does not listen for taps")
        invokeHandler(target.props!!.get("onClick"), listOf(null))
        settle()
    }

    /** Fires another element event (an image's load, a swiper's change, a slider's change). */
    fun fire(selector: String, event: String, arg: Any? = null) {
        val node = find(selector) ?: error("nothing matches $selector")
        invokeHandler(node.props!!.get(event), listOf(arg))
        settle()
    }

    fun back() {
        Router.backKey()
        settle()
    }

    fun answerModal(confirm: Boolean) {
        HostUi.answerModal(confirm)
        settle()
    }

    /** The shell's fullscreen video element. */
    fun video(): VideoContext = elementsById["fullscreenVideo"] as VideoContext

    /** The top page's web-view element. */
    fun webview(): UniWebViewElement = nodes().mapNotNull { it.element as? UniWebViewElement }.last()

    /** What the page in the web-view posts to the app (uni.postMessage). */
    fun pageMessage(json: String) {
        webview().postMessage(JSON.parse(json) as UTSJSONObject)
        settle()
    }

    /** The top page's rendered tree, one node a line. */
    fun tree(): String {
        val sb = StringBuilder()
        fun print(n: VNode, depth: Int) {
            if (n.tag == "comment") return
            val cls = n.props?.get("class")?.let { " ." + it.toString().replace(" ", ".") } ?: ""
            val src = (n.props?.get("src") as? String)?.let { " src=$it" } ?: ""
            val text = n.text()?.let { " \"$it\"" } ?: ""
            sb.append("  ".repeat(depth)).append(n.tag).append(cls).append(src).append(text).append('\n')
            val sub = n.component?.subTree
            if (sub != null) print(sub, depth + 1) else n.childNodes().forEach { print(it, depth + 1) }
        }
        Router.top()?.instance?.subTree?.let { print(it, 0) }
        return sb.toString()
    }

    fun log(): List<String> = HostLog.lines.toList()
}
