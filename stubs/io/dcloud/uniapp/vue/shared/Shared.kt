// Stand-in for the host runtime (io.dcloud.uniapp.vue.shared): render helpers for text, classes,
// styles and truthiness.
package io.dcloud.uniapp.vue.shared

import io.dcloud.uts.Map
import io.dcloud.uts.numberToString

/** Text as the template shows it: numbers print like JavaScript, null as an empty string. */
fun _tD(value: Any?): String = when (value) {
    null -> ""
    is Number -> numberToString(value)
    is String -> value
    else -> io.dcloud.uts.JSON.stringify(value)
}

fun _nC(value: Any?): String = when (value) {
    is String -> value
    is Map<*, *> -> buildList { value.forEach { v, k -> if (isTrue(v)) add(k.toString()) } }.joinToString(" ")
    is Collection<*> -> value.joinToString(" ") { _nC(it) }
    else -> ""
}

/** A style: a Map as it is, or an object's fields (a computed style built with _uO). */
fun _nS(value: Any?): Map<String, Any?> = (value as? Map<String, Any?>)
    ?: (value as? io.dcloud.uts.UTSJSONObject)?.let { o -> Map<String, Any?>().apply { o.toMap().forEach { (k, v) -> set(k, v) } } } ?: Map()

/** JavaScript truthiness. */
fun isTrue(value: Any?): Boolean = when (value) {
    null -> false
    is Boolean -> value
    is Number -> value.toDouble() != 0.0 && !value.toDouble().isNaN()
    is String -> value.isNotEmpty()
    else -> true
}
