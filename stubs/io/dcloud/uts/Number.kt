// Stand-in for the host runtime (io.dcloud.uts): JavaScript number rules on Kotlin's Number.
package io.dcloud.uts

/** A whole value in Int range comes back as Int, anything else as Double. */
fun jsNumber(d: Double): Number =
    if (d == kotlin.math.floor(d) && !d.isInfinite() && d >= Int.MIN_VALUE && d <= Int.MAX_VALUE && !(d == 0.0 && 1 / d < 0)) d.toInt() else d

operator fun Number.plus(other: Number): Number = jsNumber(toDouble() + other.toDouble())
operator fun Number.minus(other: Number): Number = jsNumber(toDouble() - other.toDouble())
operator fun Number.times(other: Number): Number = jsNumber(toDouble() * other.toDouble())
operator fun Number.div(other: Number): Number = jsNumber(toDouble() / other.toDouble())
operator fun Number.rem(other: Number): Number = jsNumber(toDouble() % other.toDouble())
operator fun Number.inc(): Number = jsNumber(toDouble() + 1)
operator fun Number.dec(): Number = jsNumber(toDouble() - 1)
operator fun Number.unaryMinus(): Number = jsNumber(-toDouble())
operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())
operator fun Number.plus(other: String): String = numberToString(this) + other
infix fun Number.xor(other: Number): Number = toInt() xor other.toInt()

fun numberEquals(a: Any?, b: Any?): Boolean =
    if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

/** Prints like JavaScript: 1.0 prints 1. */
fun numberToString(n: Number, radix: Int = 10): String {
    val d = n.toDouble()
    if (d.isNaN()) return "NaN"
    if (d.isInfinite()) return if (d > 0) "Infinity" else "-Infinity"
    if (d == kotlin.math.floor(d) && kotlin.math.abs(d) < 1e21) return java.math.BigDecimal(d).toBigInteger().toString(radix)
    // A fractional value ignores radix and uses Kotlin's Double.toString: 0.5 with radix 2 gives
    // "0.5" (JavaScript "0.1"), and 1e-7 gives "1.0E-7" (JavaScript "1e-7").
    return if (radix == 10) d.toString() else java.lang.Double.toString(d)
}

fun Number.toString(radix: Number): String = numberToString(this, radix.toInt())

/** JavaScript's String(value): numbers print like JavaScript, null as "null". */
fun Any?.toString(radix: Number): String = if (this is Number) numberToString(this, radix.toInt()) else this.toString()

fun Any?.toString_number_nullable(radix: Number): String = toString(radix)

fun parseInt(s: String?, radix: Number = 10): Number {
    val m = Regex("^\\s*([+-]?)([0-9a-zA-Z]+)").find(s ?: return Double.NaN) ?: return Double.NaN
    val r = radix.toInt()
    // No 0x prefix is taken and radix 0 is not read as 10: parseInt("0x1A", 16) gives 0 here but
    // 26 in JavaScript, and radix 0 gives NaN.
    val digits = m.groupValues[2].takeWhile { Character.digit(it, r) >= 0 }
    if (digits.isEmpty()) return Double.NaN
    return jsNumber(java.math.BigInteger(m.groupValues[1] + digits, r).toDouble())
}

fun parseFloat(s: String?): Number {
    val m = Regex("^\\s*[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?").find(s ?: return Double.NaN) ?: return Double.NaN
    return jsNumber(m.value.trim().toDouble())
}

fun isNaN(n: Any?): Boolean = n !is Number || n.toDouble().isNaN()

object Math {
    val PI: Number = kotlin.math.PI
    fun abs(x: Number): Number = jsNumber(kotlin.math.abs(x.toDouble()))
    fun floor(x: Number): Number = jsNumber(kotlin.math.floor(x.toDouble()))
    fun ceil(x: Number): Number = jsNumber(kotlin.math.ceil(x.toDouble()))
    fun round(x: Number): Number = jsNumber(kotlin.math.floor(x.toDouble() + 0.5))
    fun random(): Number = kotlin.random.Random.nextDouble()
    fun max(vararg x: Number): Number = jsNumber(x.maxOfOrNull { it.toDouble() } ?: Double.NEGATIVE_INFINITY)
    fun min(vararg x: Number): Number = jsNumber(x.minOfOrNull { it.toDouble() } ?: Double.POSITIVE_INFINITY)
}
