package com.raltevel.antlrkotlin.runtime.ext

import com.raltevel.antlrkotlin.runtime.highSurrogate
import com.raltevel.antlrkotlin.runtime.isBmpCodePoint
import com.raltevel.antlrkotlin.runtime.isValidCodePoint
import com.raltevel.antlrkotlin.runtime.lowSurrogate

@InternalAntlrKotlinApi
public fun <T : Appendable> T.appendCodePoint(codePoint: Int): T {
    // Code points above U+FFFF become a UTF-16 surrogate pair, high then low. For example, U+1F600
    // is written as D83D DE00.
    when {
        codePoint.isBmpCodePoint() -> append(codePoint.toChar())
        codePoint.isValidCodePoint() -> {
            append(codePoint.highSurrogate())
            append(codePoint.lowSurrogate())
        }

        else -> throw IllegalArgumentException("Not a valid Unicode code point: ${codePoint.toHex()}")
    }
    return this
}
