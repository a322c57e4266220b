package uts.sdk.modules.ljrmTts

import io.dcloud.uts.UTSObject

/**
 * TTS 事件回调集合，由 ttsInit 传入，handleEvent 按事件名分发。
 */
open class TtsCallbacks (
    open var onStart: () -> Unit,
    open var onDone: () -> Unit,
    open var onPause: () -> Unit,
    open var onResume: () -> Unit,
    open var onStop: () -> Unit,
    open var onError: (msg: String) -> Unit,
    open var onProgress: ((segIndex: Number, totalSegments: Number) -> Unit)? = null,
    open var onNextItem: (() -> Unit)? = null,
    open var onPrevItem: (() -> Unit)? = null,
    open var onSegmentReady: ((assetUrl: String) -> Unit)? = null,
) : UTSObject()
