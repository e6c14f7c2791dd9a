package com.seldaro.ai.training.spec

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral
import kotlin.math.abs
import kotlin.math.floor

/**
 * JCS (RFC 8785) building blocks for the spec digest:
 *
 *  - object members sorted by their names (`String.compareTo`, which compares UTF-16 units);
 *  - minimal JSON string escaping (`"` `\`, short escapes for `\b` `\t` `\n` `\f` `\r`, other
 *    controls as `\u00XX`; non-ASCII left raw);
 *  - number formatting in the ES6 Number::toString layout. Integral values in ±10^15 print as
 *    plain integers; other finite values are rounded to at most [MAX_SIGNIFICANT_DIGITS]
 *    significant digits by default. NaN/Infinity are rejected.
 */
public object Jcs {
    public const val MAX_SIGNIFICANT_DIGITS: Int = 15

    // JSON number grammar: -?INT(.digits)?([eE][+-]?digits)?
    private val NUMBER = Regex("""(-?)(0|[1-9][0-9]*)(?:\.([0-9]+))?(?:[eE]([+-]?[0-9]+))?""")

    // Double-to-text: mantissa and an optional exponent.
    private val PLATFORM_DOUBLE = Regex("""(-?[0-9]+(?:\.[0-9]+)?)(?:[eE]([+-]?[0-9]+))?""")

    /** Exact decimal digits of a finite JSON number literal (no rounding applied). */
    public data class DecimalLiteral(
        public val negative: Boolean,
        public val digits: String, // no leading zeros; "" means zero (no trailing zeros)
        public val pointPosition: Int, // value == 0.<digits> x 10^pointPosition
    ) {
        public val isZero: Boolean get() = digits.isEmpty()

        /** Significant-digit count after normalization (trailing zeros stripped). */
        public val significantDigits: Int get() = digits.length
    }

    /** Canonical JSON (RFC 8785) of [element]. */
    public fun canonicalize(element: JsonElement): String {
        val out = StringBuilder()
        write(element, out)
        return out.toString()
    }

    private fun write(
        element: JsonElement,
        out: StringBuilder,
    ) {
        when (element) {
            is JsonObject -> {
                out.append('{')
                // sorted() uses String.compareTo, which orders names by UTF-16 code units as JCS
                // requires.
                element.keys.sorted().forEachIndexed { index, key ->
                    if (index > 0) out.append(',')
                    writeString(key, out)
                    out.append(':')
                    write(element.getValue(key), out)
                }
                out.append('}')
            }

            is JsonArray -> {
                out.append('[')
                element.forEachIndexed { index, item ->
                    if (index > 0) out.append(',')
                    write(item, out)
                }
                out.append(']')
            }

            JsonNull -> out.append("null")

            is JsonPrimitive -> {
                // The string check runs first, so a string holding "true" or numeric text stays
                // quoted.
                if (element.isString) {
                    writeString(element.content, out)
                } else if (element.content == "true" || element.content == "false") {
                    out.append(element.content)
                } else {
                    // Numbers are re-rendered canonically.
                    out.append(formatNumber(element.content))
                }
            }
        }
    }

    private fun writeString(
        s: String,
        out: StringBuilder,
    ) {
        out.append('"')
        for (ch in s) {
            when (ch) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> {
                    if (ch.code < 0x20) {
                        out.append("\\u").append(ch.code.toString(16).padStart(4, '0'))
                    } else {
                        out.append(ch) // raw, non-ASCII included
                    }
                }
            }
        }
        out.append('"')
    }

    /** Parse a validated JSON number literal into exact decimal digits. */
    public fun parseLiteral(literal: String): DecimalLiteral {
        val match = NUMBER.matchEntire(literal)
            ?: throw IllegalArgumentException("not a JSON number literal: '$literal'")
        val negative = match.groupValues[1] == "-"
        val intPart = match.groupValues[2]
        val fracPart = match.groupValues[3]
        val digits = intPart + fracPart
        // Strip leading zeros of the concatenated digit string; each one moves one decimal place.
        var lead = 0
        while (lead < digits.length && digits[lead] == '0') lead++
        if (lead == digits.length) return DecimalLiteral(negative, "", 0)
        // An exponent too large for a Long is rejected rather than parsed.
        val exponent = if (match.groupValues[4].isEmpty()) 0L else {
            match.groupValues[4].toLongOrNull()
                ?: throw IllegalArgumentException("exponent out of range: '$literal'")
        }
        // value = 0.<inner> x 10^((len(int)-lead) + exponent)
        val inner = digits.substring(lead).trimEnd('0')
        // For example, "0.0012" gives digits 00012 with lead 3, inner "12" and pointOrd 1 - 3 =
        // -2, meaning 0.12 x 10^-2. Likewise "12.50e1" gives "125" with point 3.
        val pointOrd = intPart.length.toLong() - lead + exponent
        // The range is checked before toInt() so a huge exponent is rejected instead of wrapping
        // silently.
        if (pointOrd !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
            throw IllegalArgumentException("exponent out of range: '$literal'")
        }
        return DecimalLiteral(negative, inner, pointOrd.toInt())
    }

    /** Canonical JS Number::toString text for a JSON number literal. */
    public fun formatNumber(literal: String): String = format(parseLiteral(literal))

    /**
     * ES6 Number::toString layout of the digits s (k = digit count, n = pointPosition) with the
     * sign.
     */
    public fun format(d: DecimalLiteral): String {
        // Zero prints as "0" whatever its sign, as in JS.
        if (d.isZero) return "0"
        val s = d.digits
        val n = d.pointPosition
        val k = s.length
        val out = StringBuilder()
        if (d.negative) out.append('-')
        when {
            // With digits "125", n = 5 prints 12500, n = 1 prints 1.25, n = -2 prints 0.00125, n =
            // 22 prints 1.25e+21 and n = -6 prints 1.25e-7.
            k <= n && n < 22 -> {
                out.append(s)
                repeat(n - k) { out.append('0') }
            }

            0 < n && n < 22 -> {
                out.append(s, 0, n).append('.').append(s, n, k)
            }

            -6 < n && n <= 0 -> {
                out.append("0.")
                repeat(-n) { out.append('0') }
                out.append(s)
            }

            else -> {
                // Scientific: d.ddd e<exp>, exponent plain decimal with explicit sign.
                val exp = n - 1
                out.append(s[0])
                if (k > 1) out.append('.').append(s, 1, k)
                // The exponent sign is always written, as in 1e+21 or 1e-7.
                out.append('e').append(if (exp >= 0) '+' else '-').append(abs(exp))
            }
        }
        return out.toString()
    }

    /**
     * JSON number for [value]: finite required (JSON has no NaN/Infinity); integral values in
     * ±10^15 drop the decimal point; everything else is rounded half-up to [maxSignificant]
     * significant digits and formatted canonically.
     */
    public fun numberPrimitive(
        value: Double,
        maxSignificant: Int = MAX_SIGNIFICANT_DIGITS,
    ): JsonPrimitive {
        require(!value.isNaN() && !value.isInfinite()) { "JSON has no NaN or Infinity" }
        // Integral doubles under 1e15 in magnitude convert to a Long exactly and print without a
        // point. A value of -0.0 becomes 0.
        if (value == floor(value) && abs(value) < 1.0e15) {
            return JsonPrimitive(value.toLong())
        }
        // Rounding starts from the platform's double text. For example, 0.1 + 0.2 gives digits
        // 30000000000000004, which rounds to 15 digits as "3" and prints 0.3.
        val digits = parseLiteral(plainLiteral(value))
        return JsonUnquotedLiteral(format(round(digits, maxSignificant)))
    }

    /**
     * Round-half-up to [maxSignificant] significant digits. Within-cap values pass through
     * unchanged.
     */
    public fun round(
        d: DecimalLiteral,
        maxSignificant: Int,
    ): DecimalLiteral {
        // The digits carry no trailing zeros, so their length is the significant-digit count.
        if (d.digits.length <= maxSignificant) return d
        var mantissa = d.digits.substring(0, maxSignificant)
        // Only the first dropped digit decides the rounding. A 5 or more always rounds the
        // magnitude up, ties included.
        if (d.digits[maxSignificant] >= '5') {
            // Round up: inc from the right; all-9s carries out (new leading digit, point shifts).
            val chars = mantissa.toCharArray()
            var i = chars.size - 1
            while (i >= 0 && chars[i] == '9') {
                chars[i] = '0'
                i--
            }
            // Every kept digit was 9, so the value rolls over to the next power of ten. For
            // example, 999 followed by 9 becomes "1" with the point one place further right.
            return if (i < 0) {
                d.copy(digits = "1", pointPosition = d.pointPosition + 1)
            } else {
                chars[i] = chars[i] + 1
                // The carry leaves zeros behind. For example, 1299 followed by a 7 becomes 1300,
                // which is stored as "13".
                d.copy(digits = String(chars).trimEnd('0'))
            }
        }
        // Truncation can expose zeros. For example, 1200 followed by a 3 keeps only "12".
        mantissa = mantissa.trimEnd('0') // keep the digit form canonical
        return d.copy(digits = mantissa)
    }

    /** JSON number literal for a finite double, in e-form when its text has an exponent. */
    private fun plainLiteral(value: Double): String {
        val text = value.toString()
        val m = PLATFORM_DOUBLE.matchEntire(text)
            ?: throw IllegalArgumentException("unexpected double text '$text'")
        val mantissa = m.groupValues[1]
        val exp = m.groupValues[2]
        if (exp.isEmpty()) return mantissa
        // For example, 1.0E-5 becomes 1.0e-5, which parseLiteral accepts.
        return mantissa + "e" + exp // NUMBER accepts the e-form
    }
}
