package uts.sdk.modules.ljrmTts

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * TTS 元数据
 */
open class TtsMeta(
	/** 标题 */
	@JsonNotNull
	open var title: String,
	/** 封面 */
	@JsonNotNull
	open var cover: String,
	/** 语音ID */
	open var voiceId: String? = null
) : UTSObject()
