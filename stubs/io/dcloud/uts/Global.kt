// Stand-in for the host runtime (io.dcloud.uts): console, dates, URI coding, strings, timers and
// the Android bridge that the host points at the running Activity.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors

object console {
    private fun line(args: Array<out Any?>) = args.joinToString(" ") { if (it is Number) numberToString(it) else it.toString() }
    fun log(vararg args: Any?) { Log.i("console", line(args)) }
    fun info(vararg args: Any?) { Log.i("console", line(args)) }
    fun warn(vararg args: Any?) { Log.w("console", line(args)) }
    fun error(vararg args: Any?) { Log.e("console", line(args)) }
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

private const val URI_UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.!~*'()"

/** JavaScript's encodeURIComponent: UTF-8 bytes, every byte outside the unreserved set as %XX. */
fun encodeURIComponent(s: String): String? {
    val out = StringBuilder()
    for (b in s.toByteArray(Charsets.UTF_8)) {
        val c = (b.toInt() and 0xff)
        if (c < 0x80 && URI_UNRESERVED.indexOf(c.toChar()) >= 0) out.append(c.toChar())
        else out.append('%').append("0123456789ABCDEF"[c shr 4]).append("0123456789ABCDEF"[c and 15])
    }
    return out.toString()
}

/** JavaScript's decodeURIComponent: %XX sequences as UTF-8; a malformed sequence gives null. */
fun decodeURIComponent(s: String): String? {
    val bytes = java.io.ByteArrayOutputStream()
    var i = 0
    while (i < s.length) {
        val c = s[i]
        if (c == '%') {
            if (i + 3 > s.length || Character.digit(s[i + 1], 16) < 0 || Character.digit(s[i + 2], 16) < 0) return null
            bytes.write(s.substring(i + 1, i + 3).toInt(16))
            i += 3
        } else {
            bytes.write(c.toString().toByteArray(Charsets.UTF_8))
            i++
        }
    }
    val decoder = Charsets.UTF_8.newDecoder()
    return try { decoder.decode(java.nio.ByteBuffer.wrap(bytes.toByteArray())).toString() } catch (e: Exception) { null }
}

fun String.split(separator: String): UTSArray<String> =
    if (separator.isEmpty()) UTSArray(map { it.toString() }) else UTSArray(split(separator, ignoreCase = false, limit = 0))

fun String.Companion.fromCharCode(vararg codes: Number): String = codes.map { it.toInt().toChar() }.joinToString("")

/** A JavaScript regular expression: the pattern and its flags (i, m, s). */
class UTSRegExp(pattern: String, flags: String) {
    // Flags other than i, m and s are dropped and the pattern uses Java's regex syntax; with g,
    // JavaScript's test advances lastIndex between calls, which this one never does.
    private val regex = Regex(pattern, flags.mapNotNull {
        when (it) { 'i' -> RegexOption.IGNORE_CASE; 'm' -> RegexOption.MULTILINE; 's' -> RegexOption.DOT_MATCHES_ALL; else -> null }
    }.toSet())

    fun test(s: String): Boolean = regex.containsMatchIn(s)
}

fun toLowerCase(s: String): String = s.lowercase()
fun toUpperCase(s: String): String = s.uppercase()
fun indexOf(s: String, sub: String): Number = s.indexOf(sub)

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
private var nextTimerId = 0
private val timers = HashMap<Number, Runnable>()

/** Timers post to the main Looper, so the host's clock (Robolectric's) drives them. */
fun setTimeout(callback: () -> Unit, delay: Number = 0): Number {
    val id = ++nextTimerId
    val r = Runnable { timers.remove(id); callback() }
    timers[id] = r
    mainHandler.postDelayed(r, delay.toLong())
    return id
}

fun setInterval(callback: () -> Unit, delay: Number = 0): Number {
    val id = ++nextTimerId
    val r = object : Runnable {
        override fun run() {
            mainHandler.postDelayed(this, delay.toLong())
            callback()
        }
    }
    timers[id] = r
    mainHandler.postDelayed(r, delay.toLong())
    return id
}

fun clearTimeout(id: Number?) {
    timers.remove(id?.toInt() ?: return)?.let { mainHandler.removeCallbacks(it) }
}

fun clearInterval(id: Number?) = clearTimeout(id)

object UTSAndroid {
    /** Set by the host to the running Activity. */
    var hostActivity: Activity? = null

    fun getUniActivity(): Activity? = hostActivity
    fun getAppContext(): Context? = hostActivity?.applicationContext

    fun `typeof`(value: Any?): String = when (value) {
        null -> "object"
        is String -> "string"
        is Number -> "number"
        is Boolean -> "boolean"
        is Function<*> -> "function"
        else -> "object"
    }

    private val io = Executors.newCachedThreadPool()

    class Dispatcher(private val onMain: Boolean) {
        fun async(action: (param: Any?) -> Unit, param: Any? = null) {
            if (onMain) mainHandler.post { action(param) } else io.execute { action(param) }
        }
    }

    fun getDispatcher(name: String?): Dispatcher = Dispatcher(name == "main")

    /** Asks for the permissions; Robolectric's host grants what the test or the start granted. */
    fun requestSystemPermission(
        activity: Activity, permissions: UTSArray<String>,
        success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
        fail: (doNotAskAgain: Boolean, deniedList: UTSArray<String>) -> Unit
    ) {
        // Nothing is asked of the user, unlike the host's call, which requests the permissions:
        // only the current grant state is checked, and any missing ones go to fail with
        // doNotAskAgain false.
        val granted = permissions.filter { activity.checkSelfPermission(it) == android.content.pm.PackageManager.PERMISSION_GRANTED }
        val denied = permissions.filter { it !in granted }
        if (denied.isEmpty()) success(true, UTSArray(granted)) else fail(false, UTSArray(denied))
    }
}
