/*
 * Routes media-control broadcasts to TtsNative.handleMediaButton as one of five command strings. A
 * non-empty "action" string extra takes priority and ends handling. Otherwise, an
 * ACTION_MEDIA_BUTTON intent's KeyEvent is mapped by key code. A play/pause toggle key is resolved
 * into "play" or "pause" by asking TtsNative.isPausedNow().
 */
package uts.sdk.modules.ljrmTts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.KeyEvent

/**
 * 统一媒体按键接收：
 * 1) 广播 extra 中给出的 action（play/pause/next/prev/stop）
 * 2) 原始 KeyEvent
 */
class TtsMediaButtonReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		// 1) 专用分发
		val action = intent.getStringExtra("action");
		if (action != null && action != "") {
			when (action) {
				"play" -> { TtsNative.handleMediaButton("play"); return; }
				"pause" -> { TtsNative.handleMediaButton("pause"); return; }
				"next" -> { TtsNative.handleMediaButton("next"); return; }
				"prev" -> { TtsNative.handleMediaButton("prev"); return; }
				"stop" -> { TtsNative.handleMediaButton("stop"); return; }
			}
			// Unrecognised action values, such as "resume", are dropped here and never fall
			// through to the KeyEvent path.
			return;
		}

		// 2) 兜底处理系统媒体键事件
		if (intent.action == Intent.ACTION_MEDIA_BUTTON) {
			// From API 33 (TIRAMISU) the typed getParcelableExtra overload is used; older versions
			// use the deprecated untyped one.
			val evt: KeyEvent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
			} else {
				@Suppress("DEPRECATION")
				intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
			}
			// A press arrives as a key-down and a key-up; only the key-down is handled.
			if (evt != null && evt.action == KeyEvent.ACTION_DOWN) {
				// Key codes other than these six are ignored.
				when (evt.keyCode) {
					KeyEvent.KEYCODE_MEDIA_PLAY -> TtsNative.handleMediaButton("play")
					KeyEvent.KEYCODE_MEDIA_PAUSE -> TtsNative.handleMediaButton("pause")
					KeyEvent.KEYCODE_MEDIA_NEXT -> TtsNative.handleMediaButton("next")
					KeyEvent.KEYCODE_MEDIA_PREVIOUS -> TtsNative.handleMediaButton("prev")
					KeyEvent.KEYCODE_MEDIA_STOP -> TtsNative.handleMediaButton("stop")
					KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
						// 根据当前是否暂停，在播放/暂停之间切换
						if (TtsNative.isPausedNow()) TtsNative.handleMediaButton("play") else TtsNative.handleMediaButton("pause")
					}
				}
			}
		}
	}
}
