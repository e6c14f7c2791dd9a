/*
 * Appends a code point to any Appendable as UTF-16 and returns the receiver for chaining; values
 * that are not code points throw.
 */
package com.strumenta.antlrkotlin.runtime.ext

import com.strumenta.antlrkotlin.runtime.highSurrogate
import com.strumenta.antlrkotlin.runtime.isBmpCodePoint
import com.strumenta.antlrkotlin.runtime.isValidCodePoint
import com.strumenta.antlrkotlin.runtime.lowSurrogate

@InternalAntlrKotlinApi
public fun <T : Appendable> T.appendCodePoint(codePoint: Int): T {
    when {
        codePoint.isBmpCodePoint() -> append(codePoint.toChar())
        codePoint.isValidCodePoint() -> {
            // In UTF-16 the high surrogate must come before the low one.
            append(codePoint.highSurrogate())
            append(codePoint.lowSurrogate())
        }

        else -> throw IllegalArgumentException("Not a valid Unicode code point: ${codePoint.toHex()}")
    }
    return this
}
