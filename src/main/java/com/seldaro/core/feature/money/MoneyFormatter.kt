package com.seldaro.core.feature.money

import kotlin.math.abs

/**
 * Formats a [Money] (an integral count of smallest units) into a human-readable
 * string like `$1,234.56` or `₹1,23,456.78`. No platform formatting APIs are used,
 * so this works identically on every target.
 */
object MoneyFormatter {

    private val currencySymbols = mapOf(
        // South Asian
        "INR" to "₹", "PKR" to "₨", "BDT" to "৳", "NPR" to "₨", "LKR" to "₨",
        // Americas
        "USD" to "$", "CAD" to "C$", "BRL" to "R$",
        // Europe
        "EUR" to "€", "GBP" to "£", "CHF" to "CHF", "RUB" to "₽",
        // Middle East
        "AED" to "د.إ", "SAR" to "﷼",
        // East / Southeast Asia
        "JPY" to "¥", "CNY" to "¥", "KRW" to "₩",
        "SGD" to "S$", "THB" to "฿", "MYR" to "RM", "IDR" to "Rp", "PHP" to "₱",
        // Africa
        "ZAR" to "R",
        // Oceania
        "AUD" to "A$",
    )

    /**
     * Format a [Money] amount with grouping separators and (optional) symbol.
     *
     * Default **[useIndianGrouping] is auto-detected from [currencyCode]** — INR + the
     * other South Asian rupee-family codes render in lakh grouping (12,34,567.89), all
     * other currencies in Western grouping (1,234,567.89). The caller can override by
     * passing an explicit Boolean.
     *
     * - Bare string contract: `MoneyFormatter.format(Money(123456))` →
     *   `"₹1,234.56"` for INR (default), `"$1,234.56"` for USD.
     * - Explicit INR-style: `MoneyFormatter.format(money, "INR")` → `"₹12,34,567.89"`.
     * - Explicit Western: `MoneyFormatter.format(money, "INR", useIndianGrouping = false)` → `"₹1,234,567.89"`.
     */
    fun format(
        money: Money,
        currencyCode: String = "INR",
        useIndianGrouping: Boolean? = null,
    ): String {
        // Resolve grouping convention by currency unless the caller forced it.
        val effectiveIndian = useIndianGrouping ?: ( currencyCode.uppercase() in INDIAN_GROUPING_CURRENCIES)
        // This lookup uses the code as given, unlike the grouping and exponent lookups, which
        // uppercase it. An unknown or lowercase code prints the code itself, and an empty code
        // prints nothing before the digits.
        val symbol = currencySymbols[currencyCode] ?: currencyCode

        // The currency's own exponent, not a hardcoded /100 (JPY has none; IQD/KWD have three).
        // Pinned by MoneyGolden.
        val exponent = IsoCurrency.exponentFor(currencyCode)

        // Sign and digits are handled apart so the minus never reaches groupDigits, where it would
        // count as a character and land inside a group.
        val sign = if (money.isNegative) "-" else ""
        val absUnits = money.absoluteValue.amountInSmallestUnit

        // Exponent 0 has no decimal point: 1000 JPY renders "1,000", and zero renders "0".
        val body = if (exponent == 0) {
            groupDigits(absUnits, effectiveIndian)
        } else {
            val scale = IsoCurrency.scaleFor(currencyCode)
            // Worked example, 1234567 KWD: scale 1000 gives major 1234 and minor 567, so the body
            // is "1,234.567".
            val major = absUnits / scale
            // Left-pad with zeros so 1005 in KWD renders .005, not .5.
            val minor = (absUnits % scale).toString().padStart(exponent, '0')
            groupDigits(major, effectiveIndian) + "." + minor
        }

        // The sign leads, ahead of the symbol.
        return "$sign$symbol$body"
    }

    /**
     * Groups the integer part of a non-negative amount.
     *
     * With Indian grouping, emit the last three digits ungrouped, then groups of two
     * leftward ("12,34,567"). With Western grouping, emit in groups of three ("1,234,567").
     * Amounts under a thousand render ungrouped either way.
     */
    private fun groupDigits(amountMajor: Long, useIndianGrouping: Boolean): String {
        val raw = abs(amountMajor).toString()
        if (raw.length <= 3) return raw

        return if (useIndianGrouping) {
            val last3 = raw.takeLast(3)
            val rest = raw.dropLast(3)
            // Build groups of 2 from right to left
            val groups = buildString {
                var count = 0
                for (ch in rest.reversed()) {
                    // Worked example, 1234567: rest "1234" reversed is "4321", a comma every two
                    // digits gives "43,21", reversed back that is "12,34", joined as "12,34,567".
                    if (count > 0 && count % 2 == 0) append(',')
                    append(ch)
                    count++
                }
            }.reversed()
            "$groups,$last3"
        } else {
            // Western grouping: group in 3s from the right
            buildString {
                var count = 0
                for (ch in raw.reversed()) {
                    // Worked example: "1234567" reversed is "7654321", a comma every three digits
                    // gives "765,432,1", reversed back that is "1,234,567".
                    if (count > 0 && count % 3 == 0) append(',')
                    append(ch)
                    count++
                }
            }.reversed()
        }
    }

    /**
     * Currencies that default to lakh-group rendering (xx,xx,xxx.xx). Everything
     * else formats in the Western grouping (xxx,xxx,xxx.xx).
     */
    val INDIAN_GROUPING_CURRENCIES = setOf(
        "INR", // Indian rupee — primary case
        "PKR", // Pakistani rupee
        "BDT", // Bangladeshi taka
        "NPR", // Nepalese rupee
        "LKR", // Sri Lankan rupee
    )
}
