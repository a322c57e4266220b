/*
 * Describes a video by URL, title and playback position, and can produce a reactive view of
 * itself.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.UTSReactiveObject
import io.dcloud.uts.JsonNotNull

// 类型定义
open class FullscreenVideoItem(
    @JsonNotNull
    open var url: String,
    
    @JsonNotNull
    open var title: String,

    @JsonNotNull
    open var currentTime: Number
) : UTSReactiveObject() {
    /**
     * The reactive wrapper keeps this instance as its raw store.
     */
    override fun __v_create(__v_isReadonly: Boolean, __v_isShallow: Boolean, __v_skip: Boolean): UTSReactiveObject {
        return FullscreenVideoItemReactiveObject(this, __v_isReadonly, __v_isShallow, __v_skip)
    }
}
