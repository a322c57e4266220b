/*
 * Connects a script-facing TTS API to TtsNative and keeps a module-level playlist.
 * ttsSpeakPlaylist copies parallel text and TtsMeta arrays, and playCurrentItem speaks the entry
 * at currentItemIndex. ttsInit must run first so that TtsNative events reach handleEvent.
 * handleEvent forwards them to the saved TtsCallbacks, and on "done" it moves to the next playlist
 * item and reports it through itemChangedEmitter. Single-item speak, ttsStop, "stop" events and
 * "error" events all clear the playlist through resetPlaylistState.
 */
package uts.sdk.modules.ljrmTts

import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseInt
import io.dcloud.uts.plus
import io.dcloud.uts.split
import io.dcloud.uts.toString

/**
 * Holds the listener last passed to ttsSetAudioActivityCallback, and the native callback reads it
 * on each invocation.
 */
var audioActivityFn: ((Boolean) -> Unit)? = null

/** 队列项切换时的通知回调（索引, itemId） */
var itemChangedEmitter: ((index: Number, itemId: String) -> Unit)? = null

/** 当前是否处于连续播放模式 */
var playlistMode = false

/** 保存 ttsInit 传入的 TtsCallbacks，用于事件分发 */
var savedCallbacks: TtsCallbacks? = null

/** 本地 item 数组，供自动播下一首时使用 */
var currentItems: UTSArray<String> = UTSArray()

/** 当前 items 的 TtsMeta 数组（与 currentItems 同长），供 playCurrentItem 使用 */
var currentMetas: UTSArray<TtsMeta> = UTSArray<TtsMeta>()

/** 当前播放索引 */
var currentItemIndex: Number = 0

/**
 * 单条播放（会重置播放队列状态）。
 */
val ttsSpeak = fun(text: String, meta: TtsMeta) {
    console.log("[ttsNative] ttsSpeak called, textLen=", text.length, "title=", meta.title)
    // Clearing the queue first turns off playlistMode, so the "done" event for this text goes
    // straight to onDone instead of advancing an old queue.
    resetPlaylistState()
    TtsNative.speak(text, meta.title, meta.cover)
}

/** 设置播放模式：items 数组控制连续播放 */
val ttsSpeakPlaylist = fun(items: UTSArray<String>, metas: UTSArray<TtsMeta>, startIndex: Number) {
    // An empty items array, or arrays of unequal length, leaves the current playlist untouched,
    // because every index needs both a text and a meta.
    if (numberEquals(items.length, 0)) return
    if (!numberEquals(items.length, metas.length)) return
    resetPlaylistState()
    currentItems = UTSArray<String>()
    currentMetas = UTSArray<TtsMeta>()
    var i: Number = 0
    while (i < items.length) {
        currentItems.push(items[i])
        currentMetas.push(metas[i])
        i++
    }
    playlistMode = true
    // An out-of-range start falls back to the first item; for example, startIndex 5 with 3 items
    // starts at index 0.
    currentItemIndex = if (startIndex < 0 || startIndex >= items.length) 0 else startIndex
    playCurrentItem()
}

/** 跳转到队列中 index 对应的项 */
val ttsGotoItem = fun(index: Number) {
    if (numberEquals(currentItems.length, 0)) return
    // An out-of-range index is ignored, and a valid one only moves the index within the existing
    // arrays without copying them again.
    if (index < 0 || index >= currentItems.length) return
    playlistMode = true
    currentItemIndex = index
    val emitter = itemChangedEmitter
    if (emitter != null) {
        val meta = currentMetas[index]
        // An empty title gives a generated id, so index 2 with an empty title gives "tts_2".
        val itemId = if (meta.title.length > 0) meta.title else "tts_" + index.toString(10)
        // The page is notified of the new item before speaking starts.
        emitter(index, itemId)
    }
    playCurrentItem()
}

/**
 * 设置队列项切换时的通知回调。
 */
val ttsSetItemChangedEmitter = fun(emitter: (index: Number, itemId: String) -> Unit) {
    itemChangedEmitter = emitter
}

/**
 * 注册队列信息（空实现）。
 */
val ttsSetQueueInfo = fun(songlistIndex: Number, queueIndex: Number) {}

/** 查询渲染器是否已释放（始终返回 true） */
val ttsIsRendererReleased = fun(): Boolean = true

val ttsSetAudioActivityCallback = fun(callback: ((Boolean) -> Unit)?) {
    audioActivityFn = callback
    if (callback == null) {
        // With no listener, a no-op callback is installed on the native side instead of passing
        // null.
        TtsNative.setAudioActivityCallback { _ -> }
    } else {
        // The lambda reads audioActivityFn when it is invoked instead of capturing callback, so it
        // follows any later replacement.
        TtsNative.setAudioActivityCallback { active -> audioActivityFn?.invoke(active) }
    }
}

val ttsStartAudioActivityMonitor = fun() {
    console.log("[ttsNative] ttsStartAudioActivityMonitor called")
    TtsNative.startAudioActivityMonitor()
}

val ttsStopAudioActivityMonitor = fun() {
    console.log("[ttsNative] ttsStopAudioActivityMonitor called")
    TtsNative.stopAudioActivityMonitor()
}

val ttsQueryExternalAudioActive = fun(): Boolean {
    return TtsNative.queryExternalAudioActive()
}

val ttsIsIgnoringBatteryOptimizations = fun(): Boolean {
    return TtsNative.isIgnoringBatteryOptimizations()
}

val ttsRequestIgnoreBatteryOptimizations = fun() {
    TtsNative.requestIgnoreBatteryOptimizations()
}

val ttsPause = fun() {
    console.log("[ttsNative] ttsPause called")
    TtsNative.pause()
}

val ttsResume = fun() {
    console.log("[ttsNative] ttsResume called")
    TtsNative.resume()
}

val ttsStop = fun() {
    console.log("[ttsNative] ttsStop called")
    resetPlaylistState()
    TtsNative.stop()
}

val ttsSegmentPlayed = fun() {
    // 空实现
}

val ttsGetVoices = fun(
    callback: (voices: UTSArray<TtsVoice>) -> Unit,
) {
    // 返回空数组
    callback(UTSArray<TtsVoice>())
}

// ==================== 内部工具函数 ====================

/** 播放 currentItemIndex 指向的文本条目 */
fun playCurrentItem() {
    // This guard stops an empty queue, for example after resetPlaylistState, from indexing into
    // the arrays.
    if (currentItemIndex < 0 || currentItemIndex >= currentItems.length) return
    val content = currentItems[currentItemIndex]
    val meta = currentMetas[currentItemIndex]
    console.log(
        "[ttsNative] playCurrentItem idx=",
        currentItemIndex,
        "len=",
        content.length,
        "title=",
        meta.title
    )
    TtsNative.speak(content, meta.title, meta.cover)
}

/** 重置播放队列状态 */
fun resetPlaylistState() {
    currentItems = UTSArray<String>()
    currentMetas = UTSArray<TtsMeta>()
    currentItemIndex = 0
    playlistMode = false
}

/** 处理 TtsNative 的事件回调，分发到 savedCallbacks */
fun handleEvent(eventName: String, message: String) {
    console.log("[ttsNative] event=", eventName, "msg=", message)
    // Events that arrive before ttsInit are only logged.
    val cb = savedCallbacks ?: return

    when (eventName) {
        "start" -> cb.onStart()
        "pause" -> cb.onPause()
        "resume" -> cb.onResume()
        "stop" -> { resetPlaylistState(); cb.onStop() }
        "done" -> {
            // With 3 items at index 1, "done" moves to index 2 and speaks it; at index 2, 3 is not
            // below 3, so the else branch ends the queue.
            if (playlistMode && currentItemIndex + 1 < currentItems.length) {
                // 连续播放：自动播下一首
                val nextIdx = currentItemIndex + 1
                // 触发 itemChanged 通知页面
                val emitter = itemChangedEmitter
                if (emitter != null) {
                    val nextMeta = currentMetas[nextIdx]
                    // Keep this itemId rule (the title, or "tts_" plus the index when the title is
                    // empty) the same as in ttsGotoItem.
                    val nextItemId = if (nextMeta.title.length > 0) nextMeta.title else "tts_" + nextIdx.toString(10)
                    emitter(nextIdx, nextItemId)
                }
                // The emitter runs before this assignment, so during the call currentItemIndex
                // still names the finished item.
                currentItemIndex = nextIdx
                playCurrentItem()
            } else {
                // 队列播完：以空 itemId 触发 itemChanged，然后 onDone
                if (playlistMode) {
                    val emitter = itemChangedEmitter
                    // An empty itemId together with the last index tells the page that the queue
                    // has ended.
                    if (emitter != null) emitter(currentItemIndex, "")
                    // Only the mode is turned off and the arrays stay, so ttsGotoItem can still
                    // jump back into this queue.
                    playlistMode = false
                }
                cb.onDone()
            }
        }
        "error" -> { resetPlaylistState(); cb.onError(message) }
        "next" -> cb.onNextItem?.invoke()
        "prev" -> cb.onPrevItem?.invoke()
        "progress" -> {
            val parts = message.split(",")
            // The message is expected as "positionMs,durationMs", for example "30000,100000" gives
            // onProgress(30000, 100000). Any other shape is dropped.
            if (numberEquals(parts.length, 2)) {
                cb.onProgress?.invoke(parseInt(parts[0]), parseInt(parts[1]))
            }
        }
    }
}

fun ttsInit(callbacks: TtsCallbacks) {
    console.log("[ttsNative] ttsInit called")
    savedCallbacks = callbacks
    // Registering here is what routes native events into handleEvent, and calling ttsInit again
    // replaces the saved callbacks.
    TtsNative.setEventCallback { name, msg -> handleEvent(name, msg) }
}
