// Stand-in for the host runtime (io.dcloud.uts): the data types the app's code uses.
package io.dcloud.uts

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

/** Base of the app's typed objects; fields are read and written by name through their accessors. */
open class UTSObject {
    open operator fun get(key: String): Any? {
        val getter = javaClass.methods.firstOrNull { it.parameterCount == 0 && it.name == "get" + key.replaceFirstChar { c -> c.uppercaseChar() } }
            ?: javaClass.methods.firstOrNull { it.parameterCount == 0 && it.name == key }
        return getter?.invoke(this)
    }

    open operator fun set(key: String, value: Any?) {
        val name = "set" + key.replaceFirstChar { c -> c.uppercaseChar() }
        javaClass.methods.firstOrNull { it.parameterCount == 1 && it.name == name }?.invoke(this, value)
    }

    override fun toString(): String = JSON.stringify(this)
}

/** A JSON object: string keys in insertion order. */
open class UTSJSONObject() : UTSObject() {
    val map: LinkedHashMap<String, Any?> = LinkedHashMap()

    constructor(values: kotlin.collections.Map<String, Any?>) : this() {
        map.putAll(values)
    }

    override operator fun get(key: String): Any? = map[key]
    override operator fun set(key: String, value: Any?) {
        map[key] = value
    }

    fun getString(key: String): String? = map[key] as? String
    fun getNumber(key: String): Number? = map[key] as? Number
    fun getBoolean(key: String): Boolean? = map[key] as? Boolean
    fun getJSON(key: String): UTSJSONObject? = map[key] as? UTSJSONObject
    fun <T> getArray(key: String): UTSArray<T>? {
        @Suppress("UNCHECKED_CAST")
        return map[key] as? UTSArray<T>
    }
    fun toMap(): kotlin.collections.Map<String, Any?> = map

    companion object {
        fun keys(obj: UTSJSONObject): UTSArray<String> = UTSArray(obj.map.keys)
    }
}

/** A JavaScript array: an ArrayList indexed by Number. */
open class UTSArray<T>() : ArrayList<T>() {
    constructor(items: Collection<T>) : this() {
        addAll(items)
    }

    /** Set by a ref that holds this array (the host's arrays are reactive in place): called after a change. */
    @Transient var onChange: (() -> Unit)? = null

    val length: Number get() = size

    operator fun get(index: Number): T = get(index.toInt())
    operator fun set(index: Number, value: T): T = set(index.toInt(), value).also { onChange?.invoke() }

    fun push(vararg items: T): Number {
        addAll(items)
        onChange?.invoke()
        return size
    }

    fun unshift(vararg items: T): Number {
        addAll(0, items.toList())
        onChange?.invoke()
        return size
    }

    fun some(callback: (value: T) -> Boolean): Boolean = any(callback)

    fun splice(start: Number, deleteCount: Number = size, vararg items: T): UTSArray<T> {
        var from = start.toInt()
        if (from < 0) from = maxOf(size + from, 0)
        from = minOf(from, size)
        val count = minOf(maxOf(deleteCount.toInt(), 0), size - from)
        val removed = UTSArray<T>()
        repeat(count) { removed.add(removeAt(from)) }
        addAll(from, items.toList())
        onChange?.invoke()
        return removed
    }

    companion object {
        fun isArray(value: Any?): Boolean = value is UTSArray<*>
    }
}

/** A JavaScript Map; the value type is covariant, so Map<String, Any> passes as Map<String, Any?>. */
open class Map<K, out V>() {
    private val entries: LinkedHashMap<K, Any?> = LinkedHashMap()

    constructor(items: UTSArray<out UTSArray<*>>) : this() {
        for (item in items) {
            @Suppress("UNCHECKED_CAST")
            entries[item[0] as K] = item[1]
        }
    }

    val size: Number get() = entries.size

    @Suppress("UNCHECKED_CAST")
    fun get(key: K): V? = entries[key] as V?
    fun set(key: K, value: @UnsafeVariance V): Map<K, V> {
        entries[key] = value
        return this
    }
    fun has(key: K): Boolean = entries.containsKey(key)
    fun delete(key: K): Boolean = entries.containsKey(key).also { entries.remove(key) }
    fun clear() = entries.clear()
    @Suppress("UNCHECKED_CAST")
    fun forEach(callback: (value: V, key: K) -> Unit) {
        // Runs over a copy of the entries, so an entry set from inside the callback is not
        // visited, unlike JavaScript's Map.forEach, which visits entries added before it finishes.
        for ((k, v) in entries.entries.toList()) callback(v as V, k)
    }
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray(items.toList())

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject(linkedMapOf(*pairs))

fun <K, V> _uM(vararg pairs: Pair<K, V>): Map<K, V> {
    val result = Map<K, V>()
    for ((k, v) in pairs) result.set(k, v)
    return result
}
