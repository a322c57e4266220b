package testsupport

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

/**
 * The emulated phone's text-to-speech engine (a Robolectric shadow, named in a class's @Config): it
 * has a Chinese voice, reports ready once bound, and speaks each queued piece for 250 ms a
 * character on the app's clock, reporting its start and end.
 */
@Implements(TextToSpeech::class)
class SpeechEngine : ShadowTextToSpeech() {
    companion object {
        /** The engine's installed package (AppHost installs it) and its uid. */
        const val PACKAGE = "com.example.speech"
        const val UID = 10066
    }

    private val main = Handler(Looper.getMainLooper())
    private val queue = ArrayDeque<Pair<String, Int>>()
    private var speaking: Runnable? = null

    @Implementation
    override fun __constructor__(context: Context?, listener: TextToSpeech.OnInitListener?, engine: String?, packageName: String?, useFallback: Boolean) {
        super.__constructor__(context, listener, engine, packageName, useFallback)
        addLanguageAvailability(Locale.CHINESE)
        main.post { listener?.onInit(TextToSpeech.SUCCESS) }
    }

    @Implementation
    override fun speak(text: CharSequence, queueMode: Int, params: Bundle?, utteranceId: String?): Int {
        if (queueMode == TextToSpeech.QUEUE_FLUSH) flush()
        super.speak(text, queueMode, params, null)
        queue.addLast((utteranceId ?: "") to text.length)
        if (speaking == null) next()
        return TextToSpeech.SUCCESS
    }

    @Implementation
    override fun stop(): Int {
        flush()
        return super.stop()
    }

    private fun flush() {
        speaking?.let { main.removeCallbacks(it) }
        speaking = null
        queue.clear()
    }

    private fun next() {
        val (id, length) = queue.removeFirstOrNull() ?: return
        utteranceProgressListener?.onStart(id)
        val done = Runnable {
            speaking = null
            utteranceProgressListener?.onDone(id)
            next()
        }
        speaking = done
        main.postDelayed(done, length * 250L)
    }
}
