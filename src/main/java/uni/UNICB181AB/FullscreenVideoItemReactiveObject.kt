/*
 * Wraps a FullscreenVideoItem so that its three fields are read through _tRG, with the readonly
 * and shallow flags, and written only after __v_canSet allows it, with each change reported to
 * _tRS.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.IUTSReactive
import io.dcloud.uniapp.vue._tRG
import io.dcloud.uniapp.vue._tRS

/**
 * FullscreenVideoItem数据类型的响应化实现
 */
class FullscreenVideoItemReactiveObject: FullscreenVideoItem, IUTSReactive<FullscreenVideoItem> {
    override var __v_raw: FullscreenVideoItem;
    override var __v_isReadonly: Boolean;
    override var __v_isShallow: Boolean;
    override var __v_skip: Boolean;
    /**
     * The values passed to super only satisfy the constructor; every overridden property reads and
     * writes __v_raw instead.
     */
    constructor(__v_raw: FullscreenVideoItem, __v_isReadonly: Boolean, __v_isShallow: Boolean, __v_skip: Boolean): super(__v_raw.url, __v_raw.title, __v_raw.currentTime) {
        this.__v_raw = __v_raw;
        this.__v_isReadonly = __v_isReadonly;
        this.__v_isShallow = __v_isShallow;
        this.__v_skip = __v_skip;
    }
    /**
     * A clone shares the same raw item, so writes through either wrapper change one underlying
     * object.
     */
    override fun __v_clone(__v_isReadonly: Boolean, __v_isShallow: Boolean, __v_skip: Boolean): FullscreenVideoItemReactiveObject {
        return FullscreenVideoItemReactiveObject(this.__v_raw, __v_isReadonly, __v_isShallow, __v_skip);
    }
    override var url: String
        get() {
            return _tRG(this.__v_raw, "url", this.__v_raw.url, this.__v_isReadonly, this.__v_isShallow);
        }
        set(value) {
            // A refused write returns at once, leaving the raw value unchanged and skipping _tRS.
            if (!this.__v_canSet("url")) {
                return;
            }
            // The old value is taken before the write so that _tRS receives both values, e.g. url
            // going from a to b.
            val oldValue = this.__v_raw.url;
            this.__v_raw.url = value;
            _tRS(this.__v_raw, "url", oldValue, value);
        }
    override var title: String
        get() {
            return _tRG(this.__v_raw, "title", this.__v_raw.title, this.__v_isReadonly, this.__v_isShallow);
        }
        set(value) {
            if (!this.__v_canSet("title")) {
                return;
            }
            val oldValue = this.__v_raw.title;
            this.__v_raw.title = value;
            _tRS(this.__v_raw, "title", oldValue, value);
        }
    override var currentTime: Number
        get() {
            return _tRG(this.__v_raw, "currentTime", this.__v_raw.currentTime, this.__v_isReadonly, this.__v_isShallow);
        }
        set(value) {
            if (!this.__v_canSet("currentTime")) {
                return;
            }
            val oldValue = this.__v_raw.currentTime;
            this.__v_raw.currentTime = value;
            _tRS(this.__v_raw, "currentTime", oldValue, value);
        }
}
