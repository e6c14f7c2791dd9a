package com.seldaro.ui.locale

import com.seldaro.core.feature.money.IsoCurrency
import kotlin.math.abs
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Language-aware formatting for numbers, dates, currency, and time.
 *
 * ### Indian number grouping
 * `1234567` → `12,34,567` (after first 3 digits, pairs: 3,2,2,2…)
 * `1000000` → `10,00,000`
 *
 * ### International grouping
 * `1234567` → `1,234,567`
 *
 * ### Relative time (relativeTime)
 * - 45 seconds → "just now" / "अभी"
 * - 3 minutes  → "3 minutes ago" / "3 मिनट पहले"
 * - 2 days     → "2 days ago" / "2 दिन पहले"
 */
public object SeldaroFormat {

    /**
     * Format [amount] (in minor units / paise / cents) as a formatted currency string.
     *
     * ```
     * SeldaroFormat.money(12345L, "INR", "₹") → "₹123.45"
     * SeldaroFormat.money(100000L, "INR", "₹") → "₹1,000.00"
     * SeldaroFormat.money(0L, "INR", "₹") → "₹0.00"
     * SeldaroFormat.money(50L, "USD") → "$0.50"
     * ```
     *
     * [symbol] defaults to the known symbol for [currencyCode], or to the ISO currency code itself.
     */
    public fun money(
        amount: Long,
        currencyCode: String,
        symbol: String? = null,
    ): String {
        // An explicit symbol wins, then the table entry, then the bare code, e.g. "XYZ100.00".
        val effectiveSymbol = symbol ?: currencySymbols[currencyCode] ?: currencyCode
        val isNegative = amount < 0L
        val absAmount = abs(amount)
        val exponent = IsoCurrency.exponentFor(currencyCode)
        val scale = IsoCurrency.scaleFor(currencyCode)
        // For a scale of 100, 12345 splits into whole 123 and fraction 45.
        val whole = absAmount / scale
        val frac = absAmount % scale

        // Grouping in money() follows the currency code, not the current language, so INR always
        // gets lakh grouping even when the language is English.
        val wholeFormatted = if (currencyCode in INDIAN_GROUPING_CURRENCIES) {
            formatIndianGrouping(whole)
        } else {
            formatWesternGrouping(whole)
        }

        val sign = if (isNegative) "-" else ""
        // Currencies with exponent 0 print no decimal point at all.
        return if (exponent == 0) {
            "$sign$effectiveSymbol$wholeFormatted"
        } else {
            // padStart keeps the fraction's leading zeros: with exponent 2, 12305 splits into 123
            // and 5, and prints as "123.05", not "123.5".
            val fracStr = frac.toString().padStart(exponent, '0')
            "$sign$effectiveSymbol$wholeFormatted.$fracStr"
        }
    }

    /**
     * Format the date of an [Instant].
     *
     * ```
     * SeldaroFormat.date(instant) // "May 23, 2024" / "23/05/2024" (hi)
     * ```
     *
     * Uses the current system timezone.
     */
    public fun date(instant: Instant): String {
        // The system timezone is used, so one instant can show different days on different
        // devices.
        val dt = instant.toLocalDateTime(TimeZone.currentSystemDefault())
        val lang = SeldaroStrings.currentLanguage.value
        // Only "hi" gets day/month/year; every other language gets the English month-abbreviation
        // form.
        return if (lang == "hi") {
            "${dt.dayOfMonth.toString().padStart(2, '0')}/${dt.monthNumber.toString().padStart(2, '0')}/${dt.year}"
        } else {
            "${dt.month.name.take(3).lowercase().replaceFirstChar { it.uppercase() }} ${dt.dayOfMonth}, ${dt.year}"
        }
    }

    /**
     * Format an integer with grouping separators.
     *
     * ```
     * SeldaroFormat.number(1234567L) // "12,34,567" (hi) or "1,234,567" (other languages)
     * ```
     */
    public fun number(value: Long): String {
        val lang = SeldaroStrings.currentLanguage.value
        val negative = value < 0L
        val abs = abs(value)
        val formatted = if (lang == "hi") formatIndianGrouping(abs) else formatWesternGrouping(abs)
        return if (negative) "-$formatted" else formatted
    }

    /**
     * Format a timestamp as a human-readable relative time string.
     *
     * @param instant The time to format (compared to now)
     * @return e.g. "just now", "3 minutes ago", "2 days ago"
     */
    public fun relativeTime(instant: Instant): String {
        // Both timestamps are in whole seconds, so every threshold below compares like units.
        val nowSeconds = Clock.System.now().toEpochMilliseconds() / 1000L
        val thenSeconds = instant.epochSeconds
        val lang = SeldaroStrings.currentLanguage.value
        val diff = nowSeconds - thenSeconds
        val absDiff = abs(diff)
        // A negative diff means the instant is after now. The unit maths uses absDiff, and this
        // flag only picks the "in …" or "… में" wording.
        val isFuture = diff < 0L

        val minutes = absDiff / 60L
        val hours = absDiff / 3600L
        val days = absDiff / 86400L

        return when {
            // Anything within 60 seconds reads "just now", whether it is past or future.
            absDiff < 60L -> if (lang == "hi") "अभी" else "just now"
            minutes < 60L -> relativeUnit(minutes, "minute", "मिनट", lang, isFuture)
            hours < 24L -> relativeUnit(hours, "hour", "घंटा", lang, isFuture)
            days < 30L -> relativeUnit(days, "day", "दिन", lang, isFuture)
            // Months count as 30 days and years as 365, so 59 days reads "1 month" and 400 days
            // reads "1 year".
            days < 365L -> relativeUnit(days / 30L, "month", "महीना", lang, isFuture)
            else -> relativeUnit(days / 365L, "year", "साल", lang, isFuture)
        }
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private fun relativeUnit(
        value: Long,
        enUnit: String,
        hiUnit: String,
        lang: String,
        isFuture: Boolean,
    ): String {
        // Only English gets a plural "s", for any count other than 1. The Hindi unit is left
        // unchanged for every count.
        val enPlural = if (value != 1L) "s" else ""
        return if (lang == "hi") {
            if (isFuture) "$value $hiUnit में" else "$value $hiUnit पहले"
        } else {
            if (isFuture) "in $value $enUnit$enPlural" else "$value $enUnit$enPlural ago"
        }
    }

    private fun formatIndianGrouping(value: Long): String {
        // Values below 1000 have no separator, so 999 stays "999".
        if (value < 1000L) return value.toString()
        val s = value.toString()
        // Last 3 digits stay together
        val last3 = s.takeLast(3)
        val rest = s.dropLast(3)
        // Group remaining digits in pairs from right
        val groups = mutableListOf<Char>()
        // Digits left of the last three are read right to left with a comma before every second
        // one, then reversed back: for 1234567, rest "1234" becomes "43,21" and then "12,34",
        // giving "12,34,567".
        for ((i, ch) in rest.reversed().withIndex()) {
            if (i > 0 && i % 2 == 0) groups += ','
            groups += ch
        }
        val grouped = groups.joinToString("").reversed()
        return "$grouped,$last3"
    }

    private fun formatWesternGrouping(value: Long): String {
        val s = value.toString()
        val groups = mutableListOf<Char>()
        // A comma goes before every third digit counted from the right: 1234567 becomes
        // "1,234,567".
        for ((i, ch) in s.reversed().withIndex()) {
            if (i > 0 && i % 3 == 0) groups += ','
            groups += ch
        }
        return groups.joinToString("").reversed()
    }

    private val currencySymbols: Map<String, String> = mapOf(
        "INR" to "₹",
        "USD" to "$",
        "EUR" to "€",
        "GBP" to "£",
        "JPY" to "¥",
        "CNY" to "¥",
        "KRW" to "₩",
        "AED" to "د.إ",
        "SAR" to "﷼",
        "AUD" to "A$",
        "CAD" to "C$",
        "SGD" to "S$",
        "CHF" to "CHF",
        "RUB" to "₽",
        "BRL" to "R$",
        "ZAR" to "R",
        "THB" to "฿",
        "MYR" to "RM",
        "IDR" to "Rp",
        "PHP" to "₱",
        "BDT" to "৳",
        "PKR" to "₨",
        "LKR" to "₨",
        "NPR" to "₨",
    )

    /**
     * Membership here alone decides the 3,2,2 grouping in money().
     */
    internal val INDIAN_GROUPING_CURRENCIES = setOf("INR", "PKR", "BDT", "NPR", "LKR")
}
