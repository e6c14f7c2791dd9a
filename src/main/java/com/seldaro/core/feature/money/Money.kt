package com.seldaro.core.feature.money

import kotlin.math.abs

/**
 * An immutable monetary amount stored as an integral count of the currency's
 * **smallest unit** (cents, paise, pence).
 *
 * ## Why an inline class, not a data class
 *
 * Money is the one value in a payments system that must be *exactly* representable
 * and exactly comparable. Binary floating point cannot represent most decimal
 * fractions (`0.1 + 0.2 == 0.30000000000000004`), so a `Double` amount is wrong
 * before any currency conversion or rounding enters the picture. A `Long` of cents
 * is exact, and `==` means "same amount".
 *
 * The *unit* it counts depends on the currency: 100 minor units per major unit for
 * USD, 1 for JPY, 1000 for KWD. That scale is looked up through [IsoCurrency], whose
 * table follows the ISO 4217 *entity* — never CLDR's rendering, which is wrong for
 * IQD — rather than hard-coded, because a hard-coded `100` is correct for
 * most currencies and silently catastrophic for the rest (JPY renders 100x small).
 *
 * `value class` means a [Money] is *unboxed* at compile time — it erases to the
 * `Long` it wraps, so there is **zero** runtime overhead vs. a raw `Long`. You get
 * a distinct, type-safe money type that cannot be accidentally mixed with a plain
 * count, at no performance cost.
 */
@JvmInline
value class Money(val amountInSmallestUnit: Long) : Comparable<Money> {

    /** The amount converted back to major units (dollars, rupees) for display/math. */
    fun toDouble(): Double = amountInSmallestUnit / 100.0

    /**
     * The amount converted to major units **for the given currency** — dividing by
     * that currency's actual scale (100 for USD, 1 for JPY, 1000 for KWD) rather
     * than assuming 100. Prefer this when the currency is known.
     */
    fun toDouble(currencyCode: String?): Double =
        amountInSmallestUnit.toDouble() / IsoCurrency.scaleFor(currencyCode)

    val isPositive: Boolean get() = amountInSmallestUnit > 0

    val isNegative: Boolean get() = amountInSmallestUnit < 0

    /**
     * Zero is neither positive nor negative, so exactly one of these three flags is true for any
     * amount.
     */
    val isZero: Boolean get() = amountInSmallestUnit == 0L

    /** Exact integer addition — never loses precision the way Double math does. */
    operator fun plus(other: Money): Money = Money(amountInSmallestUnit + other.amountInSmallestUnit)

    operator fun minus(other: Money): Money = Money(amountInSmallestUnit - other.amountInSmallestUnit)

    /** Scale by an integer (e.g. quantity). For percentages, use [percentOf]/[discount]. */
    operator fun times(multiplier: Int): Money = Money(amountInSmallestUnit * multiplier)

    /**
     * Long multiplication wraps on overflow instead of throwing, as do plus and minus.
     */
    operator fun times(multiplier: Long): Money = Money(amountInSmallestUnit * multiplier)

    operator fun unaryMinus(): Money = Money(-amountInSmallestUnit)

    /** Absolute value — the magnitude of the amount with its sign dropped. */
    val absoluteValue: Money get() = Money(abs(amountInSmallestUnit))

    /**
     * Apply a percentage still in smallest units, rounding to the nearest unit.
     * `Money(10000).percentOf(25.0)` → 2500 (25% of $100.00), still a `Money`.
     */
    fun percentOf(percent: Double): Money =
        Money(kotlin.math.round(amountInSmallestUnit * percent / 100.0).toLong())

    /**
     * Apply a percentage **discount** and return the discounted price.
     * `Money(10000).discount(15.0)` → 8500 (15% off $100.00).
     */
    fun discount(percent: Double): Money = this - percentOf(percent)

    // Natural ordering so consumers can `sorted()` / `min()` / `max()` amounts.
    override fun compareTo(other: Money): Int =
        amountInSmallestUnit.compareTo(other.amountInSmallestUnit)

    override fun toString(): String {
        // Renders exactly two decimals — correct for the ~120 2-decimal ISO currencies,
        // wrong for JPY/KRW/VND (which have none) and three-decimal ones (BHD/KWD/JOD,
        // which have three). Does not go through toDouble(): Double.toString() emits
        // exponential notation at 1e7 ("1.0E7"), so the split is done by exact integer
        // arithmetic against the default scale.
        val negative = amountInSmallestUnit < 0
        val absunits = abs(amountInSmallestUnit)
        // Always 100, whatever the currency, so every amount splits after two digits here;
        // MoneyFormatter applies a currency's own exponent.
        val scale = IsoCurrency.SCALES[IsoCurrency.DEFAULT]
        val whole = absunits / scale
        // Worked example: -123456 gives whole 1234 and fraction 56 and renders "-1234.56" with no
        // separators; 5 pads its fraction to "05" and renders "0.05".
        val frac = (absunits % scale).toString().padStart(2, '0')
        // The sign comes from the original value, and 0 is not below 0, so zero never renders as
        // "-0.00".
        return "${if (negative) "-" else ""}$whole.$frac"
    }

    companion object {
        /**
         * fromString also returns this for unparseable text, so a zero result does not show that
         * the input said zero.
         */
        val ZERO = Money(0L)

        fun fromSmallestUnit(amount: Long): Money = Money(amount)

        /**
         * Fixed scale of 100: fromDouble(12.34) gives 1234 units. For JPY or KWD use the overload
         * that takes a currency code.
         */
        fun fromDouble(amount: Double): Money {
            // Round to the nearest smallest unit rather than truncating toward zero.
            // A plain `.toLong()` loses the cent to floating point error, e.g.
            // `(0.29 * 100)` is `28.999999999999996`, which truncates to 28 instead
            // of 29. `round(...)` recovers the intended whole number.
            return Money(kotlin.math.round(amount * 100).toLong())
        }

        /** Major units scaled by the given currency's own minor-unit scale, rounded to the nearest unit. */
        fun fromDouble(amount: Double, currencyCode: String?): Money =
            Money(kotlin.math.round(amount * IsoCurrency.scaleFor(currencyCode)).toLong())

        /**
         * Convenience for callers whose upstream provides major units as a decimal
         * string (e.g. "12.34"). Returns [ZERO] for malformed input.
         */
        fun fromString(amount: String): Money =
            amount.toDoubleOrNull()?.let { fromDouble(it) } ?: ZERO
    }
}
