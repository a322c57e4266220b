/*
 * A serializable snapshot of TTS playback state: the speaking and paused flags, the current text
 * with its segment and millisecond progress, and a playlist of TtsItem entries with the current
 * index and item id. The two flags and playlistMode default to false.
 */
package uni.UNICB181AB

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class TtsPlayer (
  @JsonNotNull
  open var isSpeaking: Boolean = false,
  @JsonNotNull
  open var isPaused: Boolean = false,
  @JsonNotNull
  open var currentText: String,
  @JsonNotNull
  open var currentTitle: String,
  @JsonNotNull
  open var currentSegment: Number,
  @JsonNotNull
  open var totalSegments: Number,
  @JsonNotNull
  open var currentMs: Number,
  @JsonNotNull
  open var totalMs: Number,
  @JsonNotNull
  open var playlist: UTSArray<TtsItem>,
  @JsonNotNull
  open var currentIndex: Number,
  @JsonNotNull
  open var currentItemId: String,
  @JsonNotNull
  open var playlistMode: Boolean = false
): UTSObject()
