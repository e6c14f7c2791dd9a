/*
 * Paper sizes form a sealed hierarchy that kotlinx.serialization encodes under the SerialName
 * tags, and each size exposes its width as a CSS millimetre string.
 */
package com.seldaro.printing.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Paper size specification. */
@Serializable
sealed class PaperSize(val cssWidth: String) {
    @Serializable @SerialName("a4")      data object A4 : PaperSize("210mm")
    @Serializable @SerialName("a5")      data object A5 : PaperSize("148mm")
    @Serializable @SerialName("letter")  data object Letter : PaperSize("216mm")
    @Serializable @SerialName("thermal_58") data object Thermal58 : PaperSize("58mm")
    @Serializable @SerialName("thermal_80") data object Thermal80 : PaperSize("80mm")
    /**
     * The height is stored and serialized but left out of the CSS width, so Custom(100, 150) gives
     * "100mm".
     */
    @Serializable @SerialName("custom") data class Custom(val widthMm: Int, val heightMm: Int) :
        PaperSize("${widthMm}mm")
    /**
     * Roll(80) yields "80mm", the same cssWidth as Thermal80, yet it serializes under the separate
     * "roll" tag.
     */
    @Serializable @SerialName("roll") data class Roll(val widthMm: Int) : PaperSize("${widthMm}mm")
}
