/*
 * Tests the text-to-speech module's top-level calls under Robolectric, with a shadowed system
 * TextToSpeech engine. setUp clears TtsNative's static state and registers callbacks. These
 * callbacks append tags to events, and the item emitter appends "index:itemId" to items. Each test
 * then asserts on those lists and on the texts the shadow engine recorded. A test first calls
 * ttsSpeak or ttsSpeakPlaylist and only then engineUp, because engineUp takes the most recently
 * created engine from the shadow.
 */
package uts.sdk.modules.ljrmTts

import android.content.Context
import android.content.Intent
import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.KeyEvent
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import testsupport.hostActivity
import testsupport.idleMain
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TtsTest {
    private val events = mutableListOf<String>()
    private val items = mutableListOf<String>()
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = hostActivity()
        // The engine object outlives a test; start each one on a fresh engine, as after a launch.
        listOf("isInitialized", "isInitializing").forEach { name ->
            TtsNative::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(null, false)
        }
        // Nulls the engine and audio manager fields too, so that no object from an earlier test
        // takes part in this one.
        listOf("tts", "audioManager").forEach { TtsNative::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        ttsInit(TtsCallbacks(
            onStart = { events.add("start") }, onDone = { events.add("done") },
            onPause = { events.add("pause") }, onResume = { events.add("resume") },
            onStop = { events.add("stop") }, onError = { events.add("error:$it") },
            onProgress = { pos, total -> events.add("progress:$pos/$total") },
            onNextItem = { events.add("next") }, onPrevItem = { events.add("prev") }
        ))
        // The emitter's calls are kept apart from events, so tests can check item changes on their
        // own.
        ttsSetItemChangedEmitter { index, itemId -> items.add("$index:$itemId") }
    }

    @After
    fun tearDown() {
        // Stopping and idling after each test leaves no queued speech or pending main-looper task
        // for the next test's fresh engine.
        ttsStop()
        idleMain()
    }

    /**
     * Without this, the shadow reports no Chinese voice, and speaking ends in the error that
     * missingChineseVoiceIsAnError expects.
     */
    private fun chinese() = ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE)

    /**
     * The system engine's service connects and reports that it is ready. With hold, the test then
     * takes the engine's callbacks over and says itself when a piece starts and ends.
     */
    private fun engineUp(hold: Boolean = false): UtteranceProgressListener? {
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The shadow never calls the init listener on its own, so the test reports SUCCESS itself;
        // text passed to ttsSpeak before this point waits until it happens.
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        if (!hold) {
            // Running every pending main-looper task lets the shadow's own progress callbacks
            // deliver start and done to the module.
            idleMain()
            return null
        }
        // Runs only the next task. The listener is then detached from the engine, so no automatic
        // done arrives and the caller drives the returned listener by hand.
        shadowOf(Looper.getMainLooper()).runOneTask()
        val listener = shadowOf(engine).utteranceProgressListener
        engine.setOnUtteranceProgressListener(null)
        return listener
    }

    @Test
    fun speakReportsStartThenDone() {
        chinese()
        ttsSpeak("你好，世界", TtsMeta(title = "新闻", cover = ""))
        engineUp()
        assertEquals(listOf("start", "done"), events)
        assertEquals("你好，世界", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun missingChineseVoiceIsAnError() {
        ttsSpeak("你好", TtsMeta(title = "新闻", cover = ""))
        engineUp()
        assertEquals(listOf("error:Chinese language not supported"), events)
    }

    @Test
    fun playlistPlaysOnAndReportsItemChanges() {
        chinese()
        // Starting at index 1 speaks "二" and then "三", so the first item is skipped.
        ttsSpeakPlaylist(_uA("一", "二", "三"), _uA(TtsMeta("A", ""), TtsMeta("", ""), TtsMeta("C", "")), 1)
        engineUp()
        assertEquals(listOf("2:C", "2:"), items)
        assertEquals(listOf("二", "三"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
        // Between items the queue moves on by itself; only the last item's end reaches onDone.
        assertEquals(listOf("start", "start", "done"), events)
    }

    @Test
    fun gotoItemPlaysTheChosenItemAndOutOfRangeIsIgnored() {
        chinese()
        // Start index 5 is past the three items, yet the assertions below show "一" spoken first.
        ttsSpeakPlaylist(_uA("一", "二", "三"), _uA(TtsMeta("A", ""), TtsMeta("", ""), TtsMeta("C", "")), 5)
        engineUp(hold = true)
        ttsGotoItem(1)
        ttsGotoItem(7)
        idleMain()
        // Only the jump to index 1 reports an item change; index 7 adds nothing to items or to the
        // spoken texts.
        assertEquals(listOf("1:tts_1"), items)
        assertEquals(listOf("一", "二"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
        // A mismatched playlist leaves the queue alone.
        ttsSpeakPlaylist(_uA("x"), UTSArray(), 0)
        // One text with zero metas does not match, so the spoken list stays exactly as it was.
        assertEquals(listOf("一", "二"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
    }

    @Test
    fun headsetAndNotificationResumeKeepProgressGoing() {
        chinese()
        // This makes 240 characters: "第一句。" is 4 characters, repeated 60 times.
        ttsSpeak("第一句。".repeat(60), TtsMeta(title = "长文", cover = ""))
        val engine = engineUp(hold = true)!!
        ttsPause()
        idleMain()
        assertEquals(listOf("pause"), events)
        // The notification's play button.
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra("action", "play"))
        idleMain()
        assertEquals(listOf("pause", "resume"), events)
        // A range ending at character 40 of 240 is one sixth of the text, which the assertion
        // below expects as 10000 of 60000.
        engine.onRangeStart("tts_1_0", 0, 40, 0)
        // Real time has to pass before idling so that the progress report the assertion looks for
        // has been posted.
        Thread.sleep(1300)
        idleMain()
        assertTrue(events.toString(), events.contains("progress:10000/60000"))
        // The notification shows playing again.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // FLAG_ONGOING_EVENT on the module's notification is how the test sees the notification
        // back in the playing state.
        assertTrue(shadowOf(nm).getNotification(TtsNative.notificationIdPublic).flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The headset's play/pause key toggles back to paused.
        val key = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        // Here onReceive is called directly with a headset KeyEvent extra instead of an "action"
        // extra, so this covers the key path.
        TtsMediaButtonReceiver().onReceive(context, Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key))
        idleMain()
        assertEquals("pause", events.last())
        // Another app takes the audio focus for good: reading pauses, and playing again asks for the focus anew.
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra("action", "play"))
        idleMain()
        val audio = shadowOf(context.applicationContext.getSystemService(AudioManager::class.java))
        val focus = audio.lastAudioFocusRequest
        // The loss is delivered through the listener of the focus request the module made most
        // recently.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        idleMain()
        assertEquals("pause", events.last())
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra("action", "play"))
        idleMain()
        assertEquals("resume", events.last())
        // A different request object shows that resuming asked for audio focus again rather than
        // reusing the lost request.
        assertNotSame(focus, audio.lastAudioFocusRequest)
    }

    @Test
    fun mediaButtonsForwardNextPrevAndStop() {
        chinese()
        ttsSpeakPlaylist(_uA("一", "二"), _uA(TtsMeta("A", ""), TtsMeta("B", "")), 0)
        engineUp(hold = true)
        val receiver = TtsMediaButtonReceiver()
        // "bogus" is not a known action and produces no event, so three tags are expected from
        // four broadcasts.
        listOf("next", "prev", "bogus", "stop").forEach {
            receiver.onReceive(context, Intent(Intent.ACTION_MEDIA_BUTTON).putExtra("action", it))
        }
        idleMain()
        assertEquals(listOf("next", "prev", "stop"), events)
        // Stop drops the queue: a later done does not move on.
        assertFalse(playlistMode)
    }

    @Test
    fun batteryOptimizationQueryAndRequest() {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Robolectric's PowerManager starts out not exempting the package until the shadow is told
        // otherwise.
        assertFalse(ttsIsIgnoringBatteryOptimizations())
        shadowOf(pm).setIgnoringBatteryOptimizations(context.packageName, true)
        assertTrue(ttsIsIgnoringBatteryOptimizations())
        ttsRequestIgnoreBatteryOptimizations()
        // The request is checked as an activity started from the uni activity, with a "package:"
        // URI naming this app.
        val started = shadowOf(io.dcloud.uts.UTSAndroid.getUniActivity()!!).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.action)
        assertEquals("package:" + context.packageName, started.data.toString())
    }
}
