package com.seldaro.commerce.feature.document.generator

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Shared decimal formatter for document generators.
 *
 * Rounds to two decimals and prints the integer and fractional
 * parts directly.
 */
internal object MoneyFormat {

    fun twoDecimals(amount: Double): String {
        // Rounds to whole cents before splitting, e.g. -3.456 becomes -346 and prints as "-3.46".
        // NaN or infinity makes roundToLong throw.
        val cents = (amount * 100.0).roundToLong()
        // The sign is taken from the rounded cents, so -0.004 prints "0.00", never "-0.00".
        val sign = if (cents < 0) "-" else ""
        val absCents = abs(cents)
        val whole = absCents / 100
        val frac = (absCents % 100).toString().padStart(2, '0')
        return "$sign$whole.$frac"
    }
}
