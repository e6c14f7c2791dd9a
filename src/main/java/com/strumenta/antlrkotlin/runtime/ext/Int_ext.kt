/*
 * Formats ints as uppercase hex with a 0x prefix and no leading zeros, so 255 becomes 0xFF.
 */
package com.strumenta.antlrkotlin.runtime.ext

@OptIn(ExperimentalStdlibApi::class)
private val hexFormat: HexFormat =
    HexFormat {
        upperCase = true
        number.prefix = "0x"
        number.removeLeadingZeros = true
    }

@OptIn(ExperimentalStdlibApi::class)
@InternalAntlrKotlinApi
public fun Int.toHex(): String =
    toHexString(hexFormat)
