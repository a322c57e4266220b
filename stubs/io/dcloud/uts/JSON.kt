// Stand-in for the host runtime (io.dcloud.uts): JSON parsing and writing, handed to Gson.
package io.dcloud.uts

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.lang.reflect.Modifier

object JSON {
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

    /** Objects come back as UTSJSONObject, arrays as UTSArray, integral numbers as Int; bad text gives null. */
    fun parse(text: String): Any? = try {
        // Gson's JsonParser parses leniently, so text that JavaScript's JSON.parse rejects, such
        // as single-quoted or unquoted strings, can come back as a value rather than null.
        fromElement(JsonParser.parseString(text))
    } catch (e: Exception) {
        null
    }

    fun stringify(value: Any?): String = gson.toJson(toElement(value))

    private fun fromElement(e: JsonElement): Any? = when {
        e.isJsonNull -> null
        e.isJsonObject -> UTSJSONObject().also { o -> e.asJsonObject.entrySet().forEach { (k, v) -> o[k] = fromElement(v) } }
        e.isJsonArray -> UTSArray<Any?>().also { a -> e.asJsonArray.forEach { a.add(fromElement(it)) } }
        e.asJsonPrimitive.isBoolean -> e.asBoolean
        e.asJsonPrimitive.isNumber -> jsNumber(e.asDouble)
        else -> e.asString
    }

    private fun toElement(value: Any?): JsonElement = when (value) {
        null -> JsonNull.INSTANCE
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Char -> JsonPrimitive(value.toString())
        is Number -> {
            val d = value.toDouble()
            if (d.isNaN() || d.isInfinite()) JsonNull.INSTANCE
            else if (d == kotlin.math.floor(d) && kotlin.math.abs(d) < 9.007199254740992E15) JsonPrimitive(d.toLong()) else JsonPrimitive(d)
        }
        is UTSJSONObject -> objectOf(value.toMap())
        is kotlin.collections.Map<*, *> -> objectOf(value.entries.associate { it.key.toString() to it.value })
        is io.dcloud.uts.Map<*, *> -> JsonObject().also { o -> value.forEach { v, k -> o.add(k.toString(), toElement(v)) } }
        is Iterable<*> -> JsonArray().also { a -> value.forEach { a.add(toElement(it)) } }
        is Array<*> -> JsonArray().also { a -> value.forEach { a.add(toElement(it)) } }
        is Function<*> -> JsonNull.INSTANCE
        else -> objectOf(fieldsOf(value))
    }

    private fun objectOf(entries: kotlin.collections.Map<String, Any?>): JsonObject {
        val o = JsonObject()
        for ((k, v) in entries) if (v !is Function<*>) o.add(k, toElement(v))
        return o
    }

    /** A typed object's fields in declaration order, superclass fields first. */
    private fun fieldsOf(value: Any): kotlin.collections.Map<String, Any?> {
        val chain = generateSequence<Class<*>>(value.javaClass) { it.superclass }.takeWhile { it != Any::class.java }.toList().reversed()
        val result = LinkedHashMap<String, Any?>()
        for (cls in chain) for (f in cls.declaredFields) {
            if (Modifier.isStatic(f.modifiers) || f.isSynthetic || f.name.startsWith("$")) continue
            f.isAccessible = true
            result[f.name] = f.get(value)
        }
        return result
    }
}
