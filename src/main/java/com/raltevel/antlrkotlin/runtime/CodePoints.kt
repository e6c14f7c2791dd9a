package com.raltevel.antlrkotlin.runtime

import com.raltevel.antlrkotlin.runtime.ext.InternalAntlrKotlinApi

private const val MIN_SUPPLEMENTARY_CODE_POINT = 0x10000
private const val MAX_CODE_POINT = 0x10FFFF

/** A code point below U+10000, written as one UTF-16 char. */
@InternalAntlrKotlinApi
public fun Int.isBmpCodePoint(): Boolean = this ushr 16 == 0

@InternalAntlrKotlinApi
public fun Int.isValidCodePoint(): Boolean = this in 0..MAX_CODE_POINT

/** The leading UTF-16 surrogate of a supplementary code point. */
@InternalAntlrKotlinApi
public fun Int.highSurrogate(): Char =
    ((this ushr 10) + (Char.MIN_HIGH_SURROGATE.code - (MIN_SUPPLEMENTARY_CODE_POINT ushr 10))).toChar()

/** The trailing UTF-16 surrogate of a supplementary code point. */
@InternalAntlrKotlinApi
public fun Int.lowSurrogate(): Char = ((this and 0x3FF) + Char.MIN_LOW_SURROGATE.code).toChar()
