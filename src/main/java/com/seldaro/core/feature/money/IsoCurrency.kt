package com.seldaro.core.feature.money

/**
 * Minor-unit exponent per ISO 4217, independent of how many digits CLDR chooses to
 * *render*. This is the single decimal the whole library scales by.
 *
 * ## Why this exists
 *
 * Two different tables exist for "how many decimals does this currency have", and on
 * part of the world they disagree:
 *
 * - **ISO 4217** says how much money a currency is.
 * - **CLDR** says how much to *show* for it.
 *
 * IQD (Iraqi dinar) is exponent 3 to ISO and exponent 0 to CLDR. If money is
 * stored in minor units and something reads CLDR to choose the scale, 1000 stored
 * fils are rendered as 1,000 dinars — a thousand-fold error, and nothing crashes.
 */
object IsoCurrency {

    /** ISO 4217 exponent when nothing better is known. */
    const val DEFAULT = 2

    /** Currencies whose minor unit does not exist. */
    val ZERO_DECIMAL: Set<String> = setOf(
        "BIF", "CLP", "DJF", "GNF", "ISK", "JPY", "KMF", "KRW", "PYG", "RWF",
        "UGX", "VND", "VUV", "XAF", "XOF", "XPF",
    )

    /** 2 decimals — the ISO 4217 majority, listed so [isKnown] can tell them from typos. */
    val TWO_DECIMAL: Set<String> = setOf(
        "AED", "AFN", "ALL", "AMD", "ANG", "AOA", "ARS", "AUD", "AWG", "AZN", "BAM", "BBD",
        "BDT", "BGN", "BMD", "BND", "BOB", "BOV", "BRL", "BSD", "BTN", "BWP", "BYN", "BZD",
        "CAD", "CDF", "CHE", "CHF", "CHW", "CNY", "COP", "COU", "CRC", "CUP", "CVE", "CZK",
        "DKK", "DOP", "DZD", "EGP", "ERN", "ETB", "EUR", "FJD", "FKP", "GBP", "GEL", "GHS",
        "GIP", "GMD", "GTQ", "GYD", "HKD", "HNL", "HTG", "HUF", "IDR", "ILS", "INR", "IRR",
        "JMD", "KES", "KGS", "KHR", "KPW", "KYD", "KZT", "LAK", "LBP", "LKR", "LRD", "LSL",
        "MAD", "MDL", "MGA", "MKD", "MMK", "MNT", "MOP", "MRU", "MUR", "MVR", "MWK", "MXN",
        "MXV", "MYR", "MZN", "NAD", "NGN", "NIO", "NOK", "NPR", "NZD", "PAB", "PEN", "PGK",
        "PHP", "PKR", "PLN", "QAR", "RON", "RSD", "RUB", "SAR", "SBD", "SCR", "SDG", "SEK",
        "SGD", "SHP", "SLE", "SOS", "SRD", "SSP", "STN", "SVC", "SYP", "SZL", "THB", "TJS",
        "TMT", "TOP", "TRY", "TTD", "TWD", "TZS", "UAH", "USD", "USN", "UYU", "UZS", "VES",
        "WST", "XCD", "YER", "ZAR", "ZMW", "ZWG",
    )

    /** 4 decimals — rare but real. */
    val FOUR_DECIMAL: Set<String> = setOf("CLF")  // UF, funds-stability unit of account

    /** 3 decimals — the "milli" currencies. */
    val THREE_DECIMAL: Set<String> = setOf(
        "BHD", "IQD", "JOD", "KWD", "LYD", "OMR", "TND",
    )

    /**
     * Exponent for an ISO code, normalised to uppercase. An absent or unknown code
     * yields [DEFAULT].
     *
     * @param code an ISO 4217 alphabetic code such as "USD" or "IQD"
     */
    fun exponentFor(code: String?): Int {
        // Null becomes empty, and case and surrounding spaces are ignored, so " jpy " resolves
        // like "JPY" and a blank code reaches the empty check.
        val normalized = code?.uppercase()?.trim().orEmpty()
        // Empty means no currency was given, so it scales at the ISO default of 2 rather than at
        // any one currency's exponent.
        if (normalized.isEmpty()) return DEFAULT
        // The three sets share no code, so branch order does not change the result; any unlisted
        // code is treated as two decimals.
        return when (normalized) {
            in ZERO_DECIMAL -> 0
            in THREE_DECIMAL -> 3
            in FOUR_DECIMAL -> 4
            else -> DEFAULT
        }
    }

    /**
     * Multiplier from major units to the currency's minor unit: 10 raised to [exponentFor].
     *
     * @param code an ISO 4217 alphabetic code such as "USD" or "IQD"
     */
    fun scaleFor(code: String?): Long = SCALES[exponentFor(code)]

    /**
     * Indexed by exponent, so SCALES[3] is 1000. exponentFor returns at most 4, the last index; a
     * larger exponent would need a longer array.
     */
    internal val SCALES = longArrayOf(1L, 10L, 100L, 1000L, 10000L)

    /** Every code this table has an opinion about, for callers that want to validate. */
    val KNOWN_CODES: Set<String> =
        ZERO_DECIMAL + THREE_DECIMAL + FOUR_DECIMAL + TWO_DECIMAL

    /**
     * True for any code the ISO tables cover (including the 2-decimal majority).
     * Useful when a caller wants to reject a typo instead of silently defaulting to 2.
     */
    fun isKnown(code: String?): Boolean =
        !code.isNullOrBlank() && code.uppercase() in KNOWN_CODES
}
