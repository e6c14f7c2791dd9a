/*
 * Converts code points to UTF-16 chars. toChars writes one or two chars at offset and returns how
 * many it wrote. setSafe turns out-of-range writes into IndexOutOfBoundsException.
 */
package com.strumenta.antlrkotlin.runtime.ext

import com.strumenta.antlrkotlin.runtime.highSurrogate
import com.strumenta.antlrkotlin.runtime.isBmpCodePoint
import com.strumenta.antlrkotlin.runtime.isValidCodePoint
import com.strumenta.antlrkotlin.runtime.lowSurrogate

@InternalAntlrKotlinApi
public fun Char.Companion.toChars(codePoint: Int, destination: CharArray, offset: Int): Int {
    if (codePoint.isBmpCodePoint()) {
        destination.setSafe(offset, codePoint.toChar())
        return 1
    } else if (codePoint.isValidCodePoint()) {
        // The low half is written first, so a pair that does not fit throws before anything is
        // written. For example, with offset at the last index, offset + 1 equals size and the call
        // fails.
        destination.setSafe(offset + 1, codePoint.lowSurrogate())
        destination.setSafe(offset, codePoint.highSurrogate())
        return 2
    } else {
        throw IllegalArgumentException("Not a valid Unicode code point: ${codePoint.toHex()}")
    }
}

private fun CharArray.setSafe(index: Int, value: Char) {
    if (index >= 0 && index < size) {
        this[index] = value
    } else
        throw IndexOutOfBoundsException("Size: $size, offset: $index")
}

@InternalAntlrKotlinApi
public fun Char.Companion.charCount(codePoint: Int): Int =
    if (codePoint >= 0x10000) 2 else 1

@InternalAntlrKotlinApi
public fun Char.Companion.isSupplementaryCodePoint(codePoint: Int): Boolean =
    0x10000 <= codePoint && codePoint < 0x110000
