/*
 * Plain data holder describing one TTS voice, with all four fields marked @JsonNotNull.
 */
package uts.sdk.modules.ljrmTts

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class TtsVoice(
	@JsonNotNull
	open var id: String,
	@JsonNotNull
	open var name: String,
	@JsonNotNull
	open var language: String,
	@JsonNotNull
	open var quality: Number
) : UTSObject()
