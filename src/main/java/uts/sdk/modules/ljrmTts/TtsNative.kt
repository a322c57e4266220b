/*
 * Drives the Android system text-to-speech engine as one shared player. speak trims the text,
 * splits it into pieces of at most 150 characters, creates the TextToSpeech engine on first use,
 * and then queues every piece under an utterance ID that ends in the piece's index. Engine
 * callbacks, the progress timer, audio-focus changes, MediaSession callbacks and notification
 * buttons are all posted to the main looper, so the state changes they cause happen on that
 * thread. Progress is counted in characters and turned into milliseconds at a fixed rate for
 * events and the media session. While speaking, it also holds audio focus, a partial wake lock, a
 * media notification and a companion foreground service, and finishPlayback, handleError and
 * stopInternal release them together; a separate monitor reports when other apps play or record
 * audio.
 */
package uts.sdk.modules.ljrmTts

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.media.AudioRecordingConfiguration
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import io.dcloud.uts.UTSAndroid
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Because this is an object, all playback state is process-wide: a new speak call replaces
 * whatever was playing before.
 */
object TtsNative {
	private const val TAG = "ljrmTts"

	fun log(msg: String) {
		Log.i(TAG, msg)
	}

	fun logw(msg: String) {
		Log.w(TAG, msg)
	}

	// ==================== 常量 ====================
	/** 进度估算：每字 250ms */
	private const val msPerChar = 250

	// ==================== 状态 ====================
	private var isInitialized = false
	/**
	 * Set while the TextToSpeech init callback is still pending; initTts returns early on it, so
	 * repeated speak calls during startup share one engine instance.
	 */
	private var isInitializing = false
	internal var isSpeaking = false
	internal var isPaused = false
	internal var currentSegmentIndex = 0
	/**
	 * Records that speak arrived before the engine was ready; the init callback clears it and
	 * calls doSpeak once, so only the latest text, already stored in segments, is played.
	 */
	private var hasPendingSpeak = false
	internal var hasSentStart = false
	/**
	 * Time of the latest speak call, used only to log the delay until the first onStart; onStart
	 * sets it to 0 after logging.
	 */
	internal var speakRequestTime: Long = 0
	private var activeUtteranceId: String? = null
	/**
	 * Segment texts in playback order; utterance IDs carry an index into this list, and the
	 * completion and progress logic reads segment lengths back from it by that index.
	 */
	internal var segments: MutableList<String> = mutableListOf()
	/**
	 * Counts onDone callbacks for valid segments; playback finishes once it reaches segments.size,
	 * and resume does not reset it, so segments finished before a pause still count.
	 */
	internal var completedSegments = 0

	// 章节级进度模型参数
	private var itemTotalChars = 0
	/**
	 * Characters spoken so far across the whole text; onDone and onRangeStart only ever raise it,
	 * and it goes back to 0 only on a new speak, finish, error or stop.
	 */
	internal var currentProgressChars = 0
	private var currentTitle = ""

	// ==================== 组件 ====================
	private var tts: TextToSpeech? = null
	/**
	 * Receives (name, message) pairs such as start, progress, pause, resume, stop, done, error,
	 * next and prev, always invoked through mainHandler.
	 */
	private var eventCallback: ((String, String) -> Unit)? = null
	private var mediaSession: android.media.session.MediaSession? = null
	/**
	 * True between a successful startForegroundService call and the matching stopService, so
	 * repeated doSpeak calls start the service only once.
	 */
	private var foregroundServiceStarted = false
	/** 媒体控制通知 ID */
	const val notificationIdPublic = 1
	/** 通知 channel ID */
	const val channelId = "ljrmTtsMediaV2"
	/** 未使用：前台服务与媒体通知共用 notificationIdPublic */
	const val foregroundNotificationId = 1001
	/**
	 * Kept so releaseAudioFocus can abandon the same request that was made; requestAudioFocus
	 * overwrites it on every call.
	 */
	private var audioFocusRequest: AudioFocusRequest? = null
	// 音频焦点变化监听：失去焦点时暂停，焦点恢复时不自动续播
	private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
		mainHandler.post {
			// The listener posts to the main looper like the other callbacks, so it checks the
			// same state the playback methods change. All three loss kinds pause only a playback
			// that is active and not paused, so a second loss while paused sends no duplicate
			// pause event.
			log("onAudioFocusChange focusChange=" + focusChange + " isSpeaking=" + isSpeaking + " isPaused=" + isPaused)
			when (focusChange) {
				AudioManager.AUDIOFOCUS_LOSS -> {
					// 永久失去焦点：暂停并上报，不自动续播
					if (isSpeaking && !isPaused) {
						pauseInternal()
						sendEvent("pause", "")
					}
				}
				AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
					// 临时失去焦点：暂停并上报
					if (isSpeaking && !isPaused) {
						pauseInternal()
						sendEvent("pause", "")
					}
				}
				AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
					// 可 duck：同样直接暂停
					if (isSpeaking && !isPaused) {
						pauseInternal()
						sendEvent("pause", "")
					}
				}
				AudioManager.AUDIOFOCUS_GAIN -> {
					// 焦点恢复：不自动续播
					log("AUDIOFOCUS_GAIN received, keep paused (no auto-resume), isPaused=" + isPaused)
				}
			}
		}
	}
	private var wakeLock: PowerManager.WakeLock? = null
	private var notificationManager: NotificationManager? = null
	/**
	 * -1 means not yet resolved; myUid is filled on first use, and engineUid is filled from the
	 * engine's package once a TextToSpeech instance exists.
	 */
	private var myUid = -1
	private var engineUid = -1
	/**
	 * externalActive is the OR of playbackExternal and recordingExternal, and
	 * audioActivityCallback is notified only when that combined value changes.
	 */
	private var externalActive = false
	private var playbackExternal = false
	private var recordingExternal = false
	/**
	 * Guards startAudioActivityMonitor and stopAudioActivityMonitor, so the callbacks are
	 * registered at most once and are unregistered only when they were registered.
	 */
	private var monitorRegistered = false
	private var playbackCallback: AudioManager.AudioPlaybackCallback? = null
	private var recordingCallback: AudioManager.AudioRecordingCallback? = null
	private var audioManager: AudioManager? = null
	private var audioActivityCallback: ((Boolean) -> Unit)? = null
	private var mediaButtonReceiver: BroadcastReceiver? = null

	// ==================== 前台服务访问（供 TtsForegroundService 使用） ====================

	/** 当前 MediaSession（Service 创建通知时用） */
	fun mediaSessionForForeground(): MediaSession? = mediaSession

	/** 当前播报标题 */
	fun currentTitleForForeground(): String = if (currentTitle.isEmpty()) "语音播报" else currentTitle

	/**
	 * 启动伴生前台服务。
	 */
	fun startForegroundServiceInternal() {
		// The flag is set only after startForegroundService returns, so a missing context or a
		// thrown exception leaves it false and the next doSpeak tries again.
		if (foregroundServiceStarted) {
			log("startForegroundServiceInternal() already running")
			return
		}
		try {
			val appContext = UTSAndroid.getAppContext() ?: run {
				logw("startForegroundServiceInternal() getAppContext null")
				return
			}
			val intent = Intent(appContext, TtsForegroundService::class.java)
			appContext.startForegroundService(intent)
			foregroundServiceStarted = true
			log("startForegroundServiceInternal() started")
		} catch (e: Exception) {
			logw("startForegroundServiceInternal() exception=" + e.message)
		}
	}

	/**
	 * 停止伴生前台服务。由 finishPlayback/handleError/stopInternal 调用。
	 */
	fun stopForegroundServiceInternal() {
		// Returns early when no start was recorded, so finish, error and stop can all call this
		// without sending stopService for a service that was never started.
		if (!foregroundServiceStarted) {
			log("stopForegroundServiceInternal() not running")
			return
		}
		try {
			val appContext = UTSAndroid.getAppContext() ?: return
			val intent = Intent(appContext, TtsForegroundService::class.java)
			appContext.stopService(intent)
			foregroundServiceStarted = false
			log("stopForegroundServiceInternal() stopped")
		} catch (e: Exception) {
			logw("stopForegroundServiceInternal() exception=" + e.message)
		}
	}

	// ==================== 事件管理 ====================

	/** 设置事件回调 */
	fun setEventCallback(callback: (String, String) -> Unit) {
		eventCallback = callback
		log("setEventCallback() registered")
	}

	/** 在主线程分发事件 */
	internal fun sendEvent(name: String, message: String) {
		log("sendEvent " + name + " msg=" + message)
		// Even on the main thread the callback is deferred to a later message, so state changes
		// made after sendEvent in the same method are already visible to the listener.
		mainHandler.post {
			eventCallback?.invoke(name, message)
		}
	}

	// ==================== 主要方法 ====================

	/** 朗读文本 */
	fun speak(text: String, title: String, cover: String) {
		// Blank text is rejected before any state is touched, so a current playback keeps going
		// and only an error event is sent.
		if (text.isBlank()) {
			logw("speak() text is blank")
			sendEvent("error", "Text is empty")
			return
		}
		speakRequestTime = System.currentTimeMillis()
		val trimmed = text.trim()
		log("speak() entered, textLen=" + trimmed.length + " title=" + title)
		// Stops earlier utterances and clears the counters before the new segments are built; the
		// media session, foreground service, focus and wake lock are kept and reused by doSpeak.
		resetPlaybackState()

		segments = splitText(text)
		currentSegmentIndex = 0

		// 累加所有分段长度 = 整篇文章字数
		itemTotalChars = 0
		// splitText covers the trimmed text with contiguous pieces, so this sum equals the trimmed
		// length; for example, 320 characters give itemTotalChars 320 wherever the cuts fall.
		for (s in segments) itemTotalChars += s.length
		currentProgressChars = 0
		currentTitle = title

		val firstSegLen = if (segments.isNotEmpty()) segments[0].length else 0
		log("split done, segments=" + segments.size + " firstSegLen=" + firstSegLen)

		// On first use or after a failed init, the request is parked in hasPendingSpeak and
		// started from the init callback instead of calling doSpeak here.
		if (!isInitialized) {
			log("TTS not initialized yet, pending speak, hasPendingSpeak=true")
			hasPendingSpeak = true
			initTts()
			return
		}

		doSpeak()
	}

	private fun initTts() {
		log("initTts() entered, tts==null:" + (tts == null) + " isInitialized=" + isInitialized + " isInitializing=" + isInitializing)
		if (tts != null && isInitialized) return
		// 去重：初始化中又调了 speak，避免创建多个 TTS 实例
		if (tts != null && isInitializing) return

		// 清理残留的失败 TTS 实例，避免重复创建导致资源泄漏
		if (tts != null && !isInitialized) {
			logw("initTts() shutdown old tts")
			tts?.shutdown()
			tts = null
		}
		// From here until the init callback runs, isInitializing makes further initTts calls
		// return at once.
		isInitializing = true
		val appContext = UTSAndroid.getAppContext() ?: run {
			isInitializing = false
			logw("initTts() cannot get app context")
			sendEvent("error", "Cannot get app context")
			return
		}
		// The init listener's work is posted to the main looper, so the state updates and the
		// pending doSpeak run on the same thread as every other callback.
		tts = TextToSpeech(appContext) { status ->
			mainHandler.post {
				isInitializing = false
				if (status == TextToSpeech.SUCCESS) {
					log("initTts() SUCCESS")
					// The media/speech attributes are set before any speak and match those used
					// for the audio-focus request.
					val attrs = android.media.AudioAttributes.Builder()
						.setUsage(android.media.AudioAttributes.USAGE_MEDIA)
						.setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
						.build()
					tts?.setAudioAttributes(attrs)
					tts?.setSpeechRate(1.0f)
					tts?.setPitch(1.0f)
					val langResult = tts?.setLanguage(Locale.CHINESE)
					log("initTts() setLanguage result=" + langResult)
					// A missing or unsupported Chinese voice leaves isInitialized false, so the
					// next speak shuts down this instance and builds a fresh engine.
					if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
						// 中文包不可用，TTS 引擎无法正常工作
						isInitialized = false
						logw("initTts() Chinese language not supported")
						sendEvent("error", "Chinese language not supported")
						return@post
					}
					isInitialized = true
					// 缓存引擎包名对应的 UID，用于外部播放识别
					if (engineUid < 0) engineUid = resolveEngineUid()
					// TTS 初始化成功后设置 UtteranceProgressListener
					setupUtteranceListener()

					// hasPendingSpeak is cleared before doSpeak, so the parked request runs only
					// once.
					if (hasPendingSpeak) {
						log("initTts() executing pending speak")
						hasPendingSpeak = false
						doSpeak()
					}
				} else {
					isInitialized = false
					logw("initTts() TTS engine init failed: " + status)
					sendEvent("error", "TTS engine init failed: " + status)
				}
			}
		}
	}

	/** 设置分段播放完成监听，管理多段队列和进度计算 */
	private fun setupUtteranceListener() {
		// Every handler posts to the main looper and maps the utterance ID back to a segment index
		// with parseSegmentIndex; IDs without a numeric suffix give -1 and do not move progress.
		tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {

			override fun onStart(utteranceId: String?) {
				mainHandler.post {
					val segIdx = parseSegmentIndex(utteranceId)
					log("onStart utteranceId=" + utteranceId + " segIdx=" + segIdx + " hasSentStart=" + hasSentStart)
					if (segIdx >= 0) {
						// Tracks the segment now being spoken, so that after a pause resume
						// restarts from this segment.
						currentSegmentIndex = segIdx
					}
					// 首次分段开始播放 → 发送 start 事件
					if (!hasSentStart) {
						hasSentStart = true
						// -1 marks a start whose request time was already used up.
						val elapsedMs = if (speakRequestTime > 0) System.currentTimeMillis() - speakRequestTime else -1L
						val startSegIdx = currentSegmentIndex
						val segLen = if (segments.isNotEmpty() && startSegIdx < segments.size) segments[startSegIdx].length else 0
						log("onStart elapsedMs=" + elapsedMs + " segmentIndex=" + startSegIdx + " segmentLen=" + segLen)
						speakRequestTime = 0L
						sendEvent("start", "")
					}
				}
			}

			override fun onDone(utteranceId: String?) {
				mainHandler.post {
					val segIdx = parseSegmentIndex(utteranceId)
					log("onDone utteranceId=" + utteranceId + " segIdx=" + segIdx + " completed=" + completedSegments + " total=" + segments.size)
					// A completion from an earlier batch (before a new speak, pause or resume) is
					// not counted.
					if (activeUtteranceId?.substringBeforeLast('_') != utteranceId?.substringBeforeLast('_')) return@post
					// With segment lengths [100, 150, 80], onDone for index 1 moves
					// currentSegmentIndex to 2, adds one to the completed count, and sums 100 +
					// 150 = 250 into accumChars.
					if (segIdx >= 0 && segIdx < segments.size) {
						// 按 QUEUE_ADD 顺序播放，记录最大已完成段索引（+1 表示下一段起始）
						if (segIdx + 1 > currentSegmentIndex) {
							currentSegmentIndex = segIdx + 1
						}
						// 已完成段数 +1，并累加至该段为止的字数，用于章节级进度计算
						completedSegments++
						var accumChars = 0
						if (segIdx >= 0) {
							for (ai in 0 until segments.size) {
								accumChars += segments[ai].length
								if (ai == segIdx) break
							}
						}
						// 进度只增不减
						if (accumChars > currentProgressChars) {
							currentProgressChars = accumChars
						}
					}

					// Checked after every onDone; once the completed count equals segments.size
					// (for example, 3 of 3), everything is torn down and done is sent.
					if (completedSegments >= segments.size) {
						finishPlayback()
					}
				}
			}

			override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
				// 接收 TTS 引擎的朗读位置回调，同步真实进度
				mainHandler.post {
					// end is a character offset inside the segment; with lengths [100, 150, 80], a
					// range ending at 30 in segment 2 gives 100 + 150 + 30 = 280 characters.
					val segIdx = parseSegmentIndex(utteranceId)
					if (segIdx < 0) return@post
					var prevChars = 0
					for (i in 0 until segIdx) {
						if (i < segments.size) prevChars += segments[i].length
					}
					val realChars = prevChars + end
					// 进度只增不减，防 onRangeStart 乱序回调导致进度倒退
					if (realChars > currentProgressChars) {
						currentProgressChars = realChars
					}
				}
			}

			override fun onError(utteranceId: String?) {
				mainHandler.post {
					logw("onError utteranceId=" + utteranceId)
					// Any utterance error ends the whole playback rather than skipping that
					// segment.
					handleError("TTS playback error")
				}
			}
		})
	}

	/** 实际执行播放（TTS 已就绪后） */
	private fun doSpeak() {
		log("doSpeak() entered, isSpeaking=" + isSpeaking)
		// Focus is requested first; if it is denied, nothing else is acquired, what an earlier
		// playback still holds is released, and isSpeaking stays false.
		if (!requestAudioFocus()) {
			logw("doSpeak() FAILED to request audio focus")
			stopInternal()
			sendEvent("error", "Failed to request audio focus")
			return
		}
		acquireWakeLock()
		// The exemption check is only logged; playback goes on either way.
		if (!isIgnoringBatteryOptimizations()) {
			logw("doSpeak() WARNING: not ignoring battery optimizations, Doze may freeze background playback")
		}
		// The session must exist before updateMediaInfo below, which returns early without one.
		ensureMediaSession()
		// 启动前台 Service
		startForegroundServiceInternal()
		isSpeaking = true
		isPaused = false
		hasSentStart = false
		currentSegmentIndex = 0
		completedSegments = 0

		// The timer only reports currentProgressChars; the values themselves come from the
		// utterance callbacks.
		startProgressTimer()
		updateMediaInfo(true)

		enqueueAllSegments()
	}

	/** 将所有分段一次性入队，系统 TTS 引擎内部自动按序播放 */
	private fun enqueueAllSegments() {
		if (segments.isEmpty()) {
			logw("enqueueAllSegments() no segments, finishPlayback")
			finishPlayback()
			return
		}

		// IDs take the form tts_<millis>_<index>; the time prefix changes with each batch, while
		// the suffix stays the absolute segment index.
		val baseId = "tts_" + System.currentTimeMillis()
		for (i in 0 until segments.size) {
			val segId = baseId + "_" + i
			// 只有第一段用 FLUSH 清空旧队列，后续段用 ADD 追加
			val queueMode = if (i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
			activeUtteranceId = segId
			log("enqueueAllSegments() idx=" + i + " len=" + segments[i].length + " mode=" + (if (i == 0) "FLUSH" else "ADD") + " utteranceId=" + segId)

			// Each speak call only queues its text; the engine plays the queue in order and
			// reports each piece through the listener.
			tts?.speak(segments[i], queueMode, null, segId)
		}
	}

	/** 从 utteranceId 解析分段索引（格式："baseId_segmentIndex"） */
	internal fun parseSegmentIndex(utteranceId: String?): Int {
		if (utteranceId == null) return -1
		// Reads the digits after the last underscore, so "tts_123_3" gives 3; a null ID, no
		// underscore or a non-numeric suffix gives -1.
		val lastUnderscore = utteranceId.lastIndexOf('_')
		if (lastUnderscore < 0) return -1
		return utteranceId.substring(lastUnderscore + 1).toIntOrNull() ?: -1
	}

	/** 播放完成，清理状态 */
	internal fun finishPlayback() {
		// Reached from onDone after the last segment, or when there is nothing to queue; unlike
		// stopInternal, it leaves the segments list as it is.
		log("finishPlayback() called, completedSegments=" + completedSegments)
		stopProgressTimer()
		releaseMediaSession()
		stopForegroundServiceInternal()
		isSpeaking = false
		isPaused = false
		hasSentStart = false
		activeUtteranceId = null
		currentSegmentIndex = 0
		completedSegments = 0
		currentProgressChars = 0
		itemTotalChars = 0
		releaseAudioFocus()
		releaseWakeLock()
		log("finishPlayback() send done")
		sendEvent("done", "")
	}

	/** 错误处理：与 finishPlayback 一样彻底清理播放态，避免异常后 MediaSession 残留 */
	internal fun handleError(message: String) {
		logw("handleError() message=" + message)
		stopProgressTimer()
		releaseMediaSession()
		stopForegroundServiceInternal()
		isSpeaking = false
		isPaused = false
		hasSentStart = false
		activeUtteranceId = null
		currentSegmentIndex = 0
		completedSegments = 0
		currentProgressChars = 0
		itemTotalChars = 0
		releaseAudioFocus()
		releaseWakeLock()
		// Sends error instead of done; the TextToSpeech instance itself is kept, so a later speak
		// reuses it.
		sendEvent("error", message)
	}

	/** 暂停播放（保留当前分段位置，以便 resume 时续播） */
	fun pause() {
		log("pause() called, isSpeaking=" + isSpeaking + " isPaused=" + isPaused)
		// Ignored unless actively speaking, so repeated pause requests send only one pause event.
		if (!isSpeaking || isPaused) return
		pauseInternal()
		sendEvent("pause", "")
	}

	/** 内部暂停（不发事件，由 pause()、音频焦点检测和 MediaSession 回调复用） */
	internal fun pauseInternal() {
		// tts.stop drops the rest of the queue, including the interrupted segment;
		// currentSegmentIndex still points at that segment, so resume restarts it from its
		// beginning.
		log("pauseInternal() at segmentIndex=" + currentSegmentIndex)
		isPaused = true
		activeUtteranceId = null
		tts?.stop()
		stopProgressTimer()
		// The session is left in PAUSED state at the last known position, because the timer no
		// longer updates it.
		updateMediaInfo(false)
	}

	/** 恢复播放（从暂停位置续播） */
	fun resume() {
		log("resume() called, isPaused=" + isPaused)
		// Only a paused playback resumes; after stop or finish isPaused is false, so nothing
		// happens.
		if (!isPaused) return
		// Focus is asked for again, since a permanent loss took it; if it is denied, playback
		// stays paused.
		if (!requestAudioFocus()) return

		resumeInternal()
		sendEvent("resume", "")
		startProgressTimer()
		updateMediaInfo(true)
	}

	/** 内部恢复（不发事件，由 resume() 调用） */
	internal fun resumeInternal() {
		log("resumeInternal() from segmentIndex=" + currentSegmentIndex)
		isPaused = false
		// completedSegments is not reset: with 3 segments paused during index 2, two are already
		// counted, and the requeued segment's onDone makes 3 and finishes playback.
		enqueueRemainingSegments()
	}

	/** 暂停后重新入队剩余分段 */
	private fun enqueueRemainingSegments() {
		val startIdx = currentSegmentIndex
		// An out-of-range start leaves nothing to queue, so playback is closed and done is sent.
		if (startIdx >= segments.size || startIdx < 0) {
			logw("enqueueRemainingSegments() invalid startIdx=" + startIdx + " size=" + segments.size)
			finishPlayback()
			return
		}

		val baseId = "tts_" + System.currentTimeMillis()
		for (i in startIdx until segments.size) {
			val segId = baseId + "_" + i
			// 第一段用 FLUSH 清空旧队列，后续用 ADD
			val queueMode = if (i == startIdx) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
			activeUtteranceId = segId
			log("enqueueRemainingSegments() idx=" + i + " len=" + segments[i].length + " mode=" + (if (i == startIdx) "FLUSH" else "ADD"))

			tts?.speak(segments[i], queueMode, null, segId)
		}
	}

	/** 停止朗读（彻底销毁播放状态） */
	fun stop() {
		log("stop() called")
		// Unlike finishing, this sends stop rather than done.
		stopInternal()
		sendEvent("stop", "")
	}

	/** 重置播放状态（speak 入口统一调用，清理上一次播放残留，不销毁可用 TTS 实例） */
	private fun resetPlaybackState() {
		log("resetPlaybackState() called")
		stopProgressTimer()
		activeUtteranceId = null
		tts?.stop()
		isSpeaking = false
		isPaused = false
		hasSentStart = false
		currentSegmentIndex = 0
		completedSegments = 0
		// The segments list is cleared in place, and speak then assigns a new list from splitText.
		segments.clear()
		currentProgressChars = 0
		itemTotalChars = 0
	}

	/** 内部停止（不发事件，由 stop() 和 MediaSession 回调复用） */
	internal fun stopInternal() {
		log("stopInternal() called")
		// Full teardown shared by stop(), the MediaSession onStop callback and the notification
		// stop button; the TextToSpeech instance survives it.
		stopProgressTimer()
		releaseMediaSession()
		stopForegroundServiceInternal()
		activeUtteranceId = null
		tts?.stop()
		isSpeaking = false
		isPaused = false
		hasSentStart = false
		currentSegmentIndex = 0
		completedSegments = 0
		segments.clear()
		currentProgressChars = 0
		itemTotalChars = 0
		releaseAudioFocus()
		releaseWakeLock()
	}

	// ==================== 辅助方法 ====================

	private var progressTimer: Timer? = null
	private val mainHandler = Handler(Looper.getMainLooper())

	private fun startProgressTimer() {
		// Cancelling first ensures only one timer runs; java.util.Timer runs its task on its own
		// thread, so each tick is posted to the main looper.
		stopProgressTimer()
		progressTimer = Timer()
		val task = object : TimerTask() {
			override fun run() {
				mainHandler.post { progressTick() }
			}
		}
		// The first tick comes one second after start, then one every second.
		progressTimer?.schedule(task, 1000, 1000)
	}

	private fun stopProgressTimer() {
		progressTimer?.cancel()
		progressTimer = null
	}

	/** 屏幕是否处于交互状态；锁屏时跳过进度事件和媒体进度更新 */
	private fun isScreenInteractive(): Boolean {
		// A missing context or any failure counts as not interactive, which stops progress
		// reporting.
		return try {
			val ctx = UTSAndroid.getAppContext() ?: return false
			val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
			pm.isInteractive
		} catch (e: Exception) {
			false
		}
	}

	internal fun progressTick() {
		if (!isSpeaking) return
		// Zero total characters means there is nothing to report and no duration to publish.
		if (itemTotalChars <= 0) return
		if (!isScreenInteractive()) return  // 锁屏时不发进度，减少唤醒
		// 章节级进度：currentProgressChars 仅由 onRangeStart/段完成等回调更新，定时器只负责上报
		var est = currentProgressChars
		if (est > itemTotalChars) est = itemTotalChars
		// Example: 400 characters with 120 spoken give posMs 120 × 250 = 30000 and the progress
		// message "30000,100000".
		val posMs = est * msPerChar
		sendEvent("progress", posMs.toString() + "," + (itemTotalChars * msPerChar))
		updateMediaProgress(posMs.toLong())
	}

	/** 定时同步 MediaSession 播放状态与时长 */
	private fun updateMediaProgress(positionMs: Long) {
		// Always reports STATE_PLAYING, because it is called only from progressTick while
		// speaking, and the timer is cancelled on pause.
		mediaSession?.let { session ->
			// 总时长 = 全部字数 × msPerChar（与 progressTick 一致）
			val durationMs = (itemTotalChars * msPerChar).toLong()
			val stateBuilder = PlaybackState.Builder()
				.setActions(
					PlaybackState.ACTION_PLAY
					or PlaybackState.ACTION_PAUSE
					or PlaybackState.ACTION_STOP
					or PlaybackState.ACTION_PLAY_PAUSE
					or PlaybackState.ACTION_SKIP_TO_NEXT
					or PlaybackState.ACTION_SKIP_TO_PREVIOUS
				)
				.setState(PlaybackState.STATE_PLAYING, positionMs, 1.0f)
				.setBufferedPosition(positionMs)
			session.setPlaybackState(stateBuilder.build())
			// Metadata is rewritten only when there is a positive duration to publish.
			if (durationMs > 0) {
				session.setMetadata(
					MediaMetadata.Builder()
						.putString(MediaMetadata.METADATA_KEY_TITLE, if (currentTitle.isEmpty()) "语音播报" else currentTitle)
						.putString(MediaMetadata.METADATA_KEY_ARTIST, "示例电台")
						.putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs)
						.build()
				)
			}
		}
	}

	/** 创建 MediaSession 并注册媒体按键处理 */
	private fun ensureMediaSession() {
		// One session serves a playback; it lasts through pause and through speak calls made one
		// after another, and only releaseMediaSession clears it.
		if (mediaSession != null) {
			log("ensureMediaSession() already exists")
			return
		}
		val appContext = UTSAndroid.getAppContext() ?: run {
			logw("ensureMediaSession() getAppContext null")
			return
		}
		// The notification manager and channel are set up here because updateMediaNotification
		// relies on them once the session exists.
		notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		createNotificationChannel()
		registerMediaButtonReceiver(appContext)
		// 检查 POST_NOTIFICATIONS 权限（Android 13+）
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			// The permission result is only logged; the session is created either way.
			val hasNotifPerm = appContext.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED
			log("ensureMediaSession() SDK>=33 checkSelfPermission POST_NOTIFICATIONS=" + hasNotifPerm)
		}

		val session = MediaSession(appContext, "ljrmTtsSession")
		session.setFlags(
			MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
		)
		// Android 12+ 要求 PendingIntent 显式指定 mutability 标志
		val receiverPendingIntent = android.app.PendingIntent.getBroadcast(
			appContext, 100,
			android.content.Intent(android.content.Intent.ACTION_MEDIA_BUTTON),
			android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
		)
		// Request code 100 keeps this PendingIntent separate from the notification buttons, which
		// use codes 1 to 4.
		session.setMediaButtonReceiver(receiverPendingIntent)

		// Pause and stop go through the internal variants and send the events themselves; play
		// resumes through resume(), like the page's resume; the skip actions are only forwarded as
		// next and prev events.
		session.setCallback(object : MediaSession.Callback() {
			override fun onPlay() {
				log("MediaSession onPlay isPaused=" + isPaused)
				// onPlay only resumes a paused playback and does nothing otherwise.
				resume()
			}

			override fun onPause() {
				log("MediaSession onPause isSpeaking=" + isSpeaking + " isPaused=" + isPaused)
				if (!isSpeaking || isPaused) return
				pauseInternal()
				sendEvent("pause", "")
			}

			override fun onStop() {
				log("MediaSession onStop")
				stopInternal()
				sendEvent("stop", "")
			}

			override fun onSkipToNext() {
				log("MediaSession onSkipToNext")
				sendEvent("next", "")
			}

			override fun onSkipToPrevious() {
				log("MediaSession onSkipToPrevious")
				sendEvent("prev", "")
			}
		})

		// 立即设为 active
		session.setActive(true)
		mediaSession = session
		log("ensureMediaSession() created, isActive=" + (mediaSession?.isActive() ?: false) + " callbackSet=true")
	}

	/** 创建通知渠道（播放控制，默认优先级，无提示音） */
	private fun createNotificationChannel() {
		// Android keeps the user's settings when an existing channel ID is created again, so
		// repeated calls only refresh the name and description.
		val channel = NotificationChannel(channelId, "语音播报", NotificationManager.IMPORTANCE_DEFAULT).apply {
			description = "TTS 语音播报媒体播放"
			setSound(null, null)
		}
		notificationManager?.createNotificationChannel(channel)
		// Logs -1 when the manager or channel is not available.
		val importance = notificationManager?.getNotificationChannel(channelId)?.importance ?: -1
		log("createNotificationChannel() done, SDK=" + android.os.Build.VERSION.SDK_INT + " importance=" + importance)
	}

	/** 设置 MediaSession 播放状态和通知 */
	private fun updateMediaInfo(isPlaying: Boolean) {
		// Called on start, pause and resume; it publishes metadata, playback state and the
		// notification together, so all three agree on the playing flag.
		val session = mediaSession ?: run {
			logw("updateMediaInfo() mediaSession null")
			return
		}
		// 按字数估算进度（每字 msPerChar 毫秒）
		val positionMs = (currentProgressChars * msPerChar).toLong()
		// 总时长 = 全部字数 × msPerChar（与 progressTick 一致）
		val durationMs = (itemTotalChars * msPerChar).toLong()
		val title = if (currentTitle.isEmpty()) "语音播报" else currentTitle

		log("updateMediaInfo() isPlaying=" + isPlaying + " positionMs=" + positionMs + " durationMs=" + durationMs + " title=" + title)

		val metadata = MediaMetadata.Builder()
			.putString(MediaMetadata.METADATA_KEY_TITLE, title)
			.putString(MediaMetadata.METADATA_KEY_ARTIST, "示例电台")
			.putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs)
			.build()
		session.setMetadata(metadata)

		val stateBuilder = PlaybackState.Builder()
			.setActions(
				PlaybackState.ACTION_PLAY
				or PlaybackState.ACTION_PAUSE
				or PlaybackState.ACTION_STOP
				or PlaybackState.ACTION_PLAY_PAUSE
				or PlaybackState.ACTION_SKIP_TO_NEXT
				or PlaybackState.ACTION_SKIP_TO_PREVIOUS
			)
			.setState(
				if (isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
				positionMs,
				if (isPlaying) 1.0f else 0.0f
			)
			.setBufferedPosition(positionMs)
		session.setPlaybackState(stateBuilder.build())

		updateMediaNotification(isPlaying)
	}

	/** 更新通知栏媒体控制条（由 updateMediaInfo 调用，同步播放状态） */
	private fun updateMediaNotification(isPlaying: Boolean) {
		val session = mediaSession ?: run {
			logw("updateMediaNotification() mediaSession null")
			return
		}
		val appContext = UTSAndroid.getAppContext() ?: run {
			logw("updateMediaNotification() getAppContext null")
			return
		}
		val notification = buildMediaNotificationInternal(appContext, session.sessionToken, isPlaying)
		// Posted under notificationIdPublic, which the foreground service shares, and cancelled
		// in releaseMediaSession.
		notificationManager?.notify(notificationIdPublic, notification)
		log("updateMediaNotification() notify id=${notificationIdPublic} isPlaying=${isPlaying} hasMediaSession=${mediaSession != null}")
	}

	// ==================== 前台服务通知构建（供 TtsForegroundService 调用） ====================

	/**
	 * 构建带完整媒体控件的通知（上一曲/播放/下一曲/退出 + 点击打开 app），按播放中状态构建。
	 * 与 updateMediaNotification 共用 buildMediaNotificationInternal。
	 */
	fun buildForegroundNotification(context: Context): Notification {
		// Always built in the playing state; a null session token only leaves out the MediaStyle.
		return buildMediaNotificationInternal(
			context,
			mediaSession?.sessionToken,
			true
		)
	}

	// ==================== 媒体按键转发 ====================

	/**
	 * 通知按钮点击转发入口，在主线程执行控制逻辑。
	 *
	 * action 取值：
	 * - "pause" / "play"：暂停/继续，并发送 pause / resume 事件
	 * - "next" / "prev"：向前端发送 next / prev 事件
	 * - "stop"：停止播放并发送 stop 事件
	 */
	fun handleMediaButton(action: String) {
		// The work is posted to the main looper, so the caller's thread does not matter; unknown
		// action strings are ignored.
		mainHandler.post {
			log("handleMediaButton action=" + action)
			when (action) {
				"pause" -> {
					if (isSpeaking && !isPaused) {
						pauseInternal()
						sendEvent("pause", "")
						updateMediaInfo(false)
					}
				}
				"play" -> resume()
				"next" -> sendEvent("next", "")
				"prev" -> sendEvent("prev", "")
				"stop" -> { stopInternal(); sendEvent("stop", "") }
			}
		}
	}

	/** 供 TtsMediaButtonReceiver 读取当前暂停状态 */
	fun isPausedNow(): Boolean = isPaused

	/** 构建媒体控制通知，被 updateMediaNotification 和 buildForegroundNotification 复用 */
	private fun buildMediaNotificationInternal(
		context: Context,
		sessionToken: MediaSession.Token?,
		isPlaying: Boolean
	): Notification {
		val builder = Notification.Builder(context, channelId)

		// 点击通知 → 启动 app 根 Activity
		val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
		val contentIntent = if (launchIntent != null) {
			PendingIntent.getActivity(context, 0, launchIntent,
				PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
		} else null
		if (contentIntent != null) builder.setContentIntent(contentIntent)

		val title = if (currentTitle.isEmpty()) "语音播报" else currentTitle
		builder.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(title)
			.setContentText("示例电台")
			.setOngoing(isPlaying)
			.setOnlyAlertOnce(true)
			.setVisibility(Notification.VISIBILITY_PUBLIC)

		// ===== 按钮: 上一曲 =====
		val prevPi = PendingIntent.getBroadcast(
			context, 1,
			mediaButtonIntent(context, "prev"),
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
		)
		// Request codes 1 to 4 are distinct because intents that differ only in extras count as
		// equal for PendingIntent, and FLAG_UPDATE_CURRENT would otherwise overwrite one button's
		// action with another's.
		builder.addAction(Notification.Action.Builder(android.R.drawable.ic_media_previous, "上一曲", prevPi).build())

		// ===== 按钮: 播放 / 暂停 =====
		val playIcon = if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
		// The middle button sends the opposite of the current state: pause while playing, play
		// while paused.
		val playAction = if (isPlaying) "pause" else "play"
		val playPi = PendingIntent.getBroadcast(
			context, 2,
			mediaButtonIntent(context, playAction),
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
		)
		builder.addAction(Notification.Action.Builder(playIcon, "播放/暂停", playPi).build())

		// ===== 按钮: 下一曲 =====
		val nextPi = PendingIntent.getBroadcast(
			context, 3,
			mediaButtonIntent(context, "next"),
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
		)
		builder.addAction(Notification.Action.Builder(android.R.drawable.ic_media_next, "下一曲", nextPi).build())

		// ===== 按钮: 退出 =====
		val exitPi = PendingIntent.getBroadcast(
			context, 4,
			mediaButtonIntent(context, "stop"),
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
		)
		builder.addAction(Notification.Action.Builder(android.R.drawable.ic_menu_delete, "退出", exitPi).build())

		// ===== MediaStyle：连接 MediaSession + 紧凑视图显示前三个按钮（上一曲/播放/下一曲），退出仅展开可见 =====
		if (sessionToken != null) {
			val mediaStyle = Notification.MediaStyle()
				.setMediaSession(sessionToken)
				.setShowActionsInCompactView(0, 1, 2)
			// Without a token the notification keeps its buttons but is not linked to a session.
			builder.setStyle(mediaStyle)
		}

		// 设为媒体传输分类
		builder.setCategory(Notification.CATEGORY_TRANSPORT)

		return builder.build()
	}

	/** 为按钮动作构造 MEDIA_BUTTON 广播 Intent */
	private fun mediaButtonIntent(context: Context, action: String): Intent {
		// The chosen button travels in the "action" extra; the intent names no explicit component.
		return Intent(Intent.ACTION_MEDIA_BUTTON).apply {
			putExtra("action", action)
		}
	}

	// ==================== 外部播放监控 ====================

	fun setAudioActivityCallback(callback: (Boolean) -> Unit) {
		audioActivityCallback = callback
	}

	/** 判断一个音频配置是否为外部播放（uid 不是 app 也不是 TTS 引擎，且正在运行） */
	private fun isExternalConfig(uid: Int, isRunning: Boolean): Boolean {
		// Resolves and caches both UIDs on first use; while the engine UID is unknown, every
		// configuration counts as not external.
		if (myUid < 0) myUid = android.os.Process.myUid()
		if (engineUid < 0) engineUid = resolveEngineUid()
		if (engineUid < 0) return false
		return isRunning && uid != myUid && uid != engineUid
	}

	/** 解析 TTS 引擎包名对应的 UID（用于外部播放识别，排除 TTS 自身音频） */
	private fun resolveEngineUid(): Int {
		return try {
			val appContext = UTSAndroid.getAppContext() ?: return -1
			// This needs an existing TextToSpeech instance, so before initTts it yields -1 and
			// later callers try again.
			val engine = tts?.defaultEngine ?: return -1
			if (engine.isEmpty()) return -1
			val appInfo: ApplicationInfo = appContext.packageManager.getApplicationInfo(engine, 0)
			log("resolveEngineUid() engine=" + engine + " uid=" + appInfo.uid)
			appInfo.uid
		} catch (e: Exception) {
			logw("resolveEngineUid() exception=" + e.message)
			-1
		}
	}

	/** 合并播放/录音状态，仅在状态变化时回调 */
	private fun evaluateExternalActive() {
		val next = playbackExternal || recordingExternal
		// Only a change in the combined flag is reported; for example, music starting while an
		// external recording is already active sends nothing.
		if (next == externalActive) return
		externalActive = next
		audioActivityCallback?.let { cb ->
			mainHandler.post {
				log("audio activity changed externalActive=" + next)
				cb(next)
			}
		}
	}

	fun startAudioActivityMonitor() {
		if (monitorRegistered) {
			log("startAudioActivityMonitor() already registered")
			return
		}
		val appContext = UTSAndroid.getAppContext() ?: run {
			logw("startAudioActivityMonitor() getAppContext null")
			return
		}
		if (audioManager == null) {
			audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
		}
		// The flags are reset so the first callbacks are measured against a clean state with
		// nothing external.
		myUid = android.os.Process.myUid()
		playbackExternal = false
		recordingExternal = false
		externalActive = false
		try {
			val pbCb = object : AudioManager.AudioPlaybackCallback() {
				// Each callback receives the full current list, so playbackExternal is worked out
				// from scratch: true if any entry is external.
				override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>) {
					var anyExternal = false
					val iter = configs.iterator()
					while (iter.hasNext()) {
						if (playbackConfigIsExternal(iter.next())) {
							anyExternal = true
							break
						}
					}
					if (anyExternal != playbackExternal) {
						playbackExternal = anyExternal
						evaluateExternalActive()
					}
				}
			}
			playbackCallback = pbCb
			// Registered with mainHandler, so the callbacks run on the main looper.
			audioManager?.registerAudioPlaybackCallback(pbCb, mainHandler)

			val recCb = object : AudioManager.AudioRecordingCallback() {
				override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
					var anyExternal = false
					val iter = configs.iterator()
					while (iter.hasNext()) {
						if (recordingConfigIsExternal(iter.next())) {
							anyExternal = true
							break
						}
					}
					if (anyExternal != recordingExternal) {
						recordingExternal = anyExternal
						evaluateExternalActive()
					}
				}
			}
			recordingCallback = recCb
			audioManager?.registerAudioRecordingCallback(recCb, mainHandler)

			monitorRegistered = true
			log("startAudioActivityMonitor() registered, myUid=" + myUid)
		} catch (e: Exception) {
			logw("startAudioActivityMonitor() exception=" + e.message)
		}
	}

	/** 主动查询当前是否有外部音频在播放或录音（不依赖回调） */
	fun queryExternalAudioActive(): Boolean {
		// A one-time snapshot that does not depend on the monitor; any failure returns false.
		try {
			if (audioManager == null) {
				val appContext = UTSAndroid.getAppContext() ?: return false
				audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
			}
			if (myUid < 0) myUid = android.os.Process.myUid()
			val pbs = audioManager?.getActivePlaybackConfigurations()
			if (pbs != null) {
				for (pb in pbs) {
					if (playbackConfigIsExternal(pb)) return true
				}
			}
			val recs = audioManager?.getActiveRecordingConfigurations()
			if (recs != null) {
				for (rec in recs) {
					if (recordingConfigIsExternal(rec)) return true
				}
			}
		} catch (e: Exception) {
			logw("queryExternalAudioActive() exception=" + e.message)
		}
		return false
	}

	internal fun playbackConfigIsExternal(config: AudioPlaybackConfiguration): Boolean {
		return try {
			// 反射调用隐藏 API
			val cls = config.javaClass
			val getUid = cls.getMethod("getClientUid")
			val getState = cls.getMethod("getPlayerState")
			val getAudioAttr = cls.getMethod("getAudioAttributes")
			// PLAYER_STATE_STARTED 是 hidden static，反射读取
			val stateStarted = cls.getField("PLAYER_STATE_STARTED").get(null) as Int

			val uid = getUid.invoke(config) as Int
			val state = getState.invoke(config) as Int
			val attr = getAudioAttr.invoke(config) as android.media.AudioAttributes?
			val usage = attr?.usage ?: 0
			val isRunning = (state == stateStarted)
			// USAGE_MEDIA=1 / USAGE_GAME=14 / USAGE_UNKNOWN=0 归为媒体类
			if (usage != android.media.AudioAttributes.USAGE_MEDIA && usage != android.media.AudioAttributes.USAGE_GAME && usage != android.media.AudioAttributes.USAGE_UNKNOWN) return false
			isExternalConfig(uid, isRunning)
		} catch (e: Exception) {
			logw("playbackConfigIsExternal() exception=" + e.message)
			false
		}
	}

	internal fun recordingConfigIsExternal(config: AudioRecordingConfiguration): Boolean {
		return try {
			// 反射调用隐藏 API
			val cls = config.javaClass
			// Recordings use the same reflection approach: an active recording by any UID other
			// than this app and the engine counts as external. The configurations handed in are
			// the active recordings.
			val getClientUid = cls.getMethod("getClientUid")

			val uid = getClientUid.invoke(config) as Int
			isExternalConfig(uid, true)
		} catch (e: Exception) {
			logw("recordingConfigIsExternal() exception=" + e.message)
			false
		}
	}

	fun stopAudioActivityMonitor() {
		if (!monitorRegistered) {
			log("stopAudioActivityMonitor() not registered")
			return
		}
		try {
			// The callbacks are unregistered and the flags cleared without notifying
			// audioActivityCallback.
			playbackCallback?.let { audioManager?.unregisterAudioPlaybackCallback(it) }
			recordingCallback?.let { audioManager?.unregisterAudioRecordingCallback(it) }
			playbackCallback = null
			recordingCallback = null
			monitorRegistered = false
			externalActive = false
			playbackExternal = false
			recordingExternal = false
			log("stopAudioActivityMonitor() unregistered")
		} catch (e: Exception) {
			logw("stopAudioActivityMonitor() exception=" + e.message)
		}
	}

	// ==================== MediaButton 广播接收 ====================

	/**
	 * 动态注册 MEDIA_BUTTON 广播接收器，接收通知按钮广播。
	 * Android 13+ 用 RECEIVER_NOT_EXPORTED，低版本用普通 registerReceiver。
	 */
	private fun registerMediaButtonReceiver(context: Context) {
		// At most one receiver is registered; releaseMediaSession unregisters it and clears the
		// field.
		if (mediaButtonReceiver != null) return
		val receiver = TtsMediaButtonReceiver()
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, such as the
				// notification buttons.
				context.registerReceiver(receiver, IntentFilter(Intent.ACTION_MEDIA_BUTTON), Context.RECEIVER_NOT_EXPORTED)
			} else {
				context.registerReceiver(receiver, IntentFilter(Intent.ACTION_MEDIA_BUTTON))
			}
			mediaButtonReceiver = receiver
			log("registerMediaButtonReceiver() dynamic registered")
		} catch (e: Exception) {
			logw("registerMediaButtonReceiver() exception=" + e.message)
		}
	}

	/** 动态注销 MediaButtonReceiver */
	private fun unregisterMediaButtonReceiver(context: Context) {
		val receiver = mediaButtonReceiver ?: return
		try {
			context.unregisterReceiver(receiver)
			log("unregisterMediaButtonReceiver() dynamic unregistered")
		} catch (e: Exception) {
			logw("unregisterMediaButtonReceiver() exception=" + e.message)
		} finally {
			// Cleared in finally, so a failed unregister does not block a later registration.
			mediaButtonReceiver = null
		}
	}

	// ==================== 资源释放 ====================

	private fun releaseMediaSession() {
		// The receiver, notification and session are torn down together, so the next
		// ensureMediaSession rebuilds all three.
		log("releaseMediaSession() called")
		// 注销 MediaButton Receiver + 取消通知
		UTSAndroid.getAppContext()?.let { ctx ->
			unregisterMediaButtonReceiver(ctx)
		}
		notificationManager?.cancel(notificationIdPublic)
		mediaSession?.setActive(false)
		mediaSession?.release()
		mediaSession = null
	}

	private fun requestAudioFocus(): Boolean {
		val appContext = UTSAndroid.getAppContext() ?: run {
			logw("requestAudioFocus() getAppContext null")
			return false
		}
		if (audioManager == null) {
			audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
		}

		// SDK >= O: AudioFocusRequest（带 OnAudioFocusChangeListener，焦点被抢占时回调暂停）
		val attrs = android.media.AudioAttributes.Builder()
			.setUsage(android.media.AudioAttributes.USAGE_MEDIA)
			.setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
			.build()
		val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
			.setAudioAttributes(attrs)
			.setOnAudioFocusChangeListener(audioFocusChangeListener)
			.build()
		audioFocusRequest = focusRequest
		val result = audioManager?.requestAudioFocus(focusRequest)
		log("requestAudioFocus() SDK>=O result=" + result)
		// Any result other than AUDIOFOCUS_REQUEST_GRANTED, including a missing audio manager,
		// counts as failure.
		return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
	}

	private fun releaseAudioFocus() {
		// SDK >= O: AudioFocusRequest
		audioFocusRequest?.let { req ->
			audioManager?.abandonAudioFocusRequest(req)
			audioFocusRequest = null
			log("releaseAudioFocus() abandoned (O+)")
		}
	}

	private fun acquireWakeLock() {
		if (wakeLock == null) {
			val appContext = UTSAndroid.getAppContext() ?: run {
				logw("acquireWakeLock() getAppContext null")
				return
			}
			val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
			// The lock object is created once and reused across playbacks.
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ljrmTts::TtsWakeLock")
		}
		if (wakeLock?.isHeld == false) {
			// The timeout is 30 × 60 × 1000 = 1,800,000 ms, so the lock lapses after 30 minutes
			// even if never released; it is renewed only when doSpeak runs again.
			wakeLock?.acquire(30 * 60 * 1000L)
			log("acquireWakeLock() acquired")
		}
	}

	/** 检查应用是否被电池优化忽略（在后台持续播放必需）。*/
	fun isIgnoringBatteryOptimizations(): Boolean {
		return try {
			val appContext = UTSAndroid.getAppContext() ?: return false
			val pm = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
			val ignoring = pm.isIgnoringBatteryOptimizations(appContext.getPackageName())
			log("isIgnoringBatteryOptimizations()=" + ignoring)
			ignoring
		} catch (e: Exception) {
			logw("isIgnoringBatteryOptimizations() exception=" + e.message)
			false
		}
	}

	/** 请求加入电池优化白名单。 */
	fun requestIgnoreBatteryOptimizations() {
		try {
			val activity: Activity? = UTSAndroid.getUniActivity()
			if (activity == null) {
				logw("requestIgnoreBatteryOptimizations() getUniActivity null")
				return
			}
			val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
			// Opens the system settings request for this package; the user's answer is not
			// reported back.
			intent.setData(Uri.parse("package:" + activity.getPackageName()))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			activity.startActivity(intent)
			log("requestIgnoreBatteryOptimizations() intent sent")
		} catch (e: Exception) {
			logw("requestIgnoreBatteryOptimizations() exception=" + e.message)
		}
	}

	private fun releaseWakeLock() {
		// Checking isHeld avoids calling release on a lock that has already timed out, which would
		// throw.
		if (wakeLock?.isHeld == true) {
			wakeLock?.release()
			log("releaseWakeLock() released")
		}
	}

	// ==================== 文本分段 ====================

	/** 文本分段，单段不超150字 */
	private fun splitText(text: String): MutableList<String> {
		val result = mutableListOf<String>()
		val cleaned = text.trim()

		if (cleaned.isEmpty()) return result
		// Text of 150 characters or fewer becomes one segment without any scanning.
		if (cleaned.length <= 150) {
			result.add(cleaned)
			return result
		}

		val sentenceEnds = "。！？!?；;\n"
		var start = 0

		while (start < cleaned.length) {
			if (cleaned.length - start <= 150) {
				result.add(cleaned.substring(start))
				break
			}

			var end = start + 150
			var bestCut = -1
			// Scans backward from the 150-character limit for the last sentence-ending character,
			// so the cut falls just after it and the segment keeps its punctuation.
			for (i in end downTo start + 1) {
				if (sentenceEnds.indexOf(cleaned[i - 1]) >= 0) {
					bestCut = i
					break
				}
			}

			// With no sentence end in the window, the text is cut at exactly 150 characters.
			// Example: 320 characters with an end mark at index 119 give [0,120); the next window
			// ends at 270, and without an end mark that gives [120,270), leaving the last 50
			// characters as the final segment.
			if (bestCut > start) {
				end = bestCut
			}

			result.add(cleaned.substring(start, end))
			start = end
		}

		return result
	}
}
