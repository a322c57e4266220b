// Stand-in for the host runtime (io.dcloud.uniapp.vue): refs, computed values and watchers. A change
// schedules one flush on the main Looper: the mounted tree renders again, then watchers whose source
// changed run.
package io.dcloud.uniapp.vue

import android.os.Handler
import android.os.Looper

object Reactivity {
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private var scheduled = false
    internal val watchers = mutableListOf<Watcher<*>>()
    internal val afterFlush = mutableListOf<() -> Unit>()

    /** The host's renderer: re-renders whatever is mounted. */
    var renderAll: () -> Unit = {}

    fun reset() {
        scheduled = false
        watchers.clear()
        afterFlush.clear()
    }

    fun changed() {
        if (scheduled) return
        scheduled = true
        handler.post { flush() }
    }

    fun flush() {
        scheduled = false
        renderAll()
        for (w in watchers.toList()) w.check()
        val callbacks = afterFlush.toList()
        afterFlush.clear()
        callbacks.forEach { it() }
    }
}

open class Ref<T>(private var raw: T) {
    init { watchArray(raw) }

    open var value: T
        get() = raw
        set(v) {
            if (v === raw) return
            raw = v
            watchArray(v)
            Reactivity.changed()
        }
}

/** An array held by a ref is reactive in place: push, splice and the like render again. */
private fun watchArray(value: Any?) {
    (value as? io.dcloud.uts.UTSArray<*>)?.onChange = { Reactivity.changed() }
}

@Suppress("UNCHECKED_CAST")
fun <T> ref(value: T): Ref<T> = Ref(if (value is UTSReactiveObject) value.__v_create(false, false, false) as T else value)

class ComputedRef<T>(private val getter: () -> T) {
    val value: T get() = getter()
}

fun <T> computed(getter: () -> T): ComputedRef<T> = ComputedRef(getter)

class Watcher<T>(private val source: () -> T, private val callback: (T) -> Unit, val owner: ComponentInternalInstance?) {
    private var last: T = source()

    fun check() {
        val now = source()
        if (now != last) {
            last = now
            callback(now)
        }
    }
}

private fun <T> addWatcher(source: () -> T, callback: (T) -> Unit): () -> Unit {
    val w = Watcher(source, callback, activeInstance)
    Reactivity.watchers.add(w)
    return { Reactivity.watchers.remove(w) }
}

fun <T> watch(source: () -> T, callback: (T) -> Unit): () -> Unit = addWatcher(source, callback)

fun <T> watch(source: () -> T, callback: () -> Unit): () -> Unit = addWatcher(source) { callback() }

/** Runs after the next flush, or on the next turn of the main Looper when nothing is pending. */
fun nextTick(callback: () -> Unit) {
    Reactivity.afterFlush.add(callback)
    Reactivity.changed()
}

/** Reactive objects (FullscreenVideoItemReactiveObject and the like). */
interface IUTSReactive<T> {
    var __v_raw: T
    var __v_isReadonly: Boolean
    var __v_isShallow: Boolean
    var __v_skip: Boolean
    fun __v_clone(__v_isReadonly: Boolean, __v_isShallow: Boolean, __v_skip: Boolean): IUTSReactive<T>
    fun __v_canSet(key: String): Boolean = !__v_isReadonly
}

abstract class UTSReactiveObject : io.dcloud.uts.UTSObject() {
    abstract fun __v_create(__v_isReadonly: Boolean, __v_isShallow: Boolean, __v_skip: Boolean): UTSReactiveObject
}

@Suppress("UNUSED_PARAMETER")
fun <T> _tRG(raw: Any, key: String, value: T, isReadonly: Boolean, isShallow: Boolean): T = value

@Suppress("UNUSED_PARAMETER")
fun _tRS(raw: Any, key: String, oldValue: Any?, newValue: Any?) {
    if (oldValue !== newValue) Reactivity.changed()
}
