/*
 * A serializable playlist entry whose text, title, cover and itemId are required and whose voiceId
 * is optional.
 */
package uni.UNICB181AB

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class TtsItem (
  @JsonNotNull
  open var text: String,
  @JsonNotNull
  open var title: String,
  @JsonNotNull
  open var cover: String,
  open var voiceId: String? = null,
  @JsonNotNull
  open var itemId: String
): UTSObject()
