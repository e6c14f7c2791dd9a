/*
 * Fixed expectations for money formatting, plus a helper that removes the currency mark from a
 * rendering. Each case gives an amount in smallest units, a currency code, a grouping expectation,
 * the digits expected and a reason. numericBodyOf cuts a string such as "-₹12,34,567.89" down to
 * "-12,34,567.89". That lets a caller compare MoneyFormatter.format output against a case's digits
 * whatever symbol or code text the formatter put in front of them.
 */
package com.seldaro.core.feature.money

/**
 * The shared golden fixture for money formatting.
 *
 * Each case pairs an amount in smallest units and a currency code with the digits the
 * formatter must render for it, and says in its `why` what the case pins.
 */
object MoneyGolden {
    /**
     * Being a const val, this string identifier can be used where only compile-time constants are
     * allowed, such as annotation arguments.
     */
    const val VERSION = "2026-08-13"

    /**
     * The expected digits follow the arithmetic in MoneyFormatter.format, where the code sets the
     * exponent. For example, 1005 KWD has exponent 3 and scale 1000, so the major part is 1 and
     * the remainder 5 is padded to "005", giving "1.005". For code "" the exponent falls back to
     * IsoCurrency.DEFAULT (2) and the symbol falls back to the empty code itself, so 1234 renders
     * as "12.34". In the same way, "ZZZ" renders as "ZZZ12.34", and numericBodyOf cuts that back
     * to "12.34".
     */
    val CASES: List<MoneyGoldenCase> = listOf(
        MoneyGoldenCase(1000, "JPY", MoneyGrouping.EITHER, "1,000",
            "JPY is ISO exponent 0. The /100 that used to be hardcoded read " +
                "this as 10.00 — 100x small."),
        MoneyGoldenCase(1000, "KRW", MoneyGrouping.EITHER, "1,000",
            "KRW is ISO exponent 0. It and JPY were the only two zero-decimal " +
                "codes an old local list knew."),
        MoneyGoldenCase(1000, "VND", MoneyGrouping.EITHER, "1,000",
            "VND is ISO exponent 0 and was NOT in that old list, so it rendered " +
                "a decimal point it lacks."),
        MoneyGoldenCase(10_000_000, "JPY", MoneyGrouping.WESTERN, "10,000,000",
            "Zero decimals still group, in threes for Japan, and 1e7 is where " +
                "Double.toString() emits 1.0E7."),
        MoneyGoldenCase(10_000, "KWD", MoneyGrouping.EITHER, "10.000",
            "A dinar has 1000 fils. Under the /100 assumption 10 KWD read as 100.00 — 10x large."),
        MoneyGoldenCase(10_000, "BHD", MoneyGrouping.EITHER, "10.000",
            "Same 1000-fils scale as KWD; BHD is in IsoCurrency.THREE_DECIMAL."),
        MoneyGoldenCase(10_000, "OMR", MoneyGrouping.EITHER, "10.000",
            "Same 1000-baisa scale; OMR is in IsoCurrency.THREE_DECIMAL."),
        MoneyGoldenCase(10_000, "IQD", MoneyGrouping.EITHER, "10.000",
            "THE trap that motivated IsoCurrency: ISO says exponent 3, the CLDR " +
                "display table says 0. Reading CLDR as the storage scale renders " +
                "this 10,000 — a 1000x error."),
        MoneyGoldenCase(1005, "KWD", MoneyGrouping.EITHER, "1.005",
            "The fraction must be zero-padded to the full exponent; an unpadded " +
                "remainder renders 1.5."),
        MoneyGoldenCase(1, "OMR", MoneyGrouping.EITHER, "0.001",
            "One baisa. Padding must survive a zero integer part as well as a zero fraction."),
        MoneyGoldenCase(1_234_567, "KWD", MoneyGrouping.EITHER, "1,234.567",
            "Grouping and exponent are independent: the split must fall after 1234, " +
                "not after 1234567/100."),
        MoneyGoldenCase(250, "PKR", MoneyGrouping.EITHER, "2.50",
            "PKR is the mirror of IQD: ISO says exponent 2, CLDR says 0. Trusting " +
                "CLDR renders this 250 — 100x large. The paisa still exists as a " +
                "minor unit whatever a UI chooses to show."),
        MoneyGoldenCase(1_000_000, "PKR", MoneyGrouping.EITHER, "10,000.00",
            "Same ISO-2 claim at a magnitude where lakh and Western grouping still " +
                "agree, so it pins the exponent without asserting a grouping policy " +
                "for PKR."),
        MoneyGoldenCase(1_000_000, "BDT", MoneyGrouping.EITHER, "10,000.00",
            "BDT is ISO-2. core-base has no per-currency grouping table at all — " +
                "grouping is a caller flag — so this case is pitched where both " +
                "conventions agree rather than assuming one."),
        MoneyGoldenCase(1_000_000, "NPR", MoneyGrouping.EITHER, "10,000.00",
            "NPR is ISO-2. Same deliberate silence on grouping as BDT — the fixture " +
                "does not guess."),
        MoneyGoldenCase(1_000_000, "LKR", MoneyGrouping.EITHER, "10,000.00",
            "LKR is ISO-2. Same deliberate silence on grouping as BDT and NPR."),
        MoneyGoldenCase(123_456, "INR", MoneyGrouping.EITHER, "1,234.56",
            "Four integer digits: lakh grouping must not move the first separator. " +
                "Both conventions agree."),
        MoneyGoldenCase(1, "INR", MoneyGrouping.EITHER, "0.01",
            "One paisa. The commonest amount in the data set must not lose its leading zero."),
        MoneyGoldenCase(123_456_789, "INR", MoneyGrouping.INDIAN, "12,34,567.89",
            "Six integer digits is where the conventions first diverge: " +
                "12,34,567 and not 1,234,567."),
        MoneyGoldenCase(1_000_000_000, "INR", MoneyGrouping.INDIAN, "1,00,00,000.00",
            "One crore, and simultaneously the 1e7 boundary: Double.toString() " +
                "renders this magnitude as 1.0E7, which is how the string '1.0E7' " +
                "reached production."),
        MoneyGoldenCase(9_900, "EUR", MoneyGrouping.EITHER, "99.00",
            "The plain two-decimal baseline; ~120 ISO currencies behave exactly like this."),
        MoneyGoldenCase(100_000, "EUR", MoneyGrouping.EITHER, "1,000.00",
            "The first separator lands after one digit in both conventions, so " +
                "this pins placement only."),
        MoneyGoldenCase(123_456_789, "USD", MoneyGrouping.WESTERN, "1,234,567.89",
            "The exact amount the INR case uses, grouped the other way — the pair " +
                "is the divergence proof."),
        MoneyGoldenCase(1_000_000_000, "USD", MoneyGrouping.WESTERN, "10,000,000.00",
            "Ten million dollars at the 1e7 boundary. Any Double round-trip here yields 1.0E7."),
        MoneyGoldenCase(1_234_567_890, "USD", MoneyGrouping.WESTERN, "12,345,678.90",
            "Above 1e7 with a non-zero fraction: Double.toString() gives " +
                "1.23456789E7, and the trailing zero of the .90 is the second " +
                "thing a Double round-trip loses."),
        MoneyGoldenCase(-123_456, "USD", MoneyGrouping.EITHER, "-1,234.56",
            "A refund must stay negative. Formatting the absolute value and losing " +
                "the sign is a real bug."),
        MoneyGoldenCase(-123_456_789, "INR", MoneyGrouping.INDIAN, "-12,34,567.89",
            "The sign must sit outside the grouping. Grouping the raw digits of a " +
                "negative Long puts the minus inside a group — '1,-234,567' — " +
                "because '-' counts as a character."),
        MoneyGoldenCase(-1000, "JPY", MoneyGrouping.EITHER, "-1,000",
            "Sign handling must not depend on there being a decimal part."),
        MoneyGoldenCase(-250, "KWD", MoneyGrouping.EITHER, "-0.250",
            "Negative, three decimals, zero integer part — three independent edge cases at once."),
        MoneyGoldenCase(-1_000_000_000, "USD", MoneyGrouping.WESTERN, "-10,000,000.00",
            "Negative above the 1e7 boundary; the sign must survive whatever fixes " +
                "the exponential."),
        MoneyGoldenCase(0, "INR", MoneyGrouping.EITHER, "0.00",
            "Zero is not blank and not '0'. It renders at the currency's own precision."),
        MoneyGoldenCase(0, "JPY", MoneyGrouping.EITHER, "0",
            "Zero in a zero-decimal currency has no decimal point to render."),
        MoneyGoldenCase(0, "KWD", MoneyGrouping.EITHER, "0.000",
            "Zero must still pad to the full exponent; '0.00' here would be the /100 assumption leaking."),
        MoneyGoldenCase(0, "USD", MoneyGrouping.EITHER, "0.00",
            "Zero must never acquire a sign. Long 0 is neither positive nor negative."),
        MoneyGoldenCase(1234, "", MoneyGrouping.EITHER, "12.34",
            "'We were not told the currency' must render at the ISO default of 2 " +
                "digits with NO symbol. It must not become rupees: that is the defect " +
                "this fixture was written alongside."),
        MoneyGoldenCase(1234, "ZZZ", MoneyGrouping.EITHER, "12.34",
            "An unrecognised code falls back to IsoCurrency.DEFAULT (2), not to a " +
                "guess. The numeric body is all this asserts — MoneyFormatter prints " +
                "the code itself where a symbol would go."),
    )

    /**
     * The numeric body of a rendering with the currency mark removed: everything from the
     * first digit to the last, led by "-" when a minus sign appears before the first digit.
     * A rendering without digits is returned unchanged.
     */
    fun numericBodyOf(rendered: String): String {
        // a ends at the index of the first ASCII digit, so every currency symbol, code or sign
        // ahead of the number is skipped.
        var a = 0
        // If the loop runs off the end, no digit exists. This covers an empty string, which is
        // returned as it stands by the check that follows.
        while (a < rendered.length && rendered[a] !in '0'..'9') a++
        if (a == rendered.length) return rendered
        // b ends at the index of the last digit, so any text after the number is dropped.
        // Separators such as ',' and '.' between the first and last digit are kept.
        var b = rendered.length - 1
        // The b >= 0 bound is a guard only: at least one digit was found above, so the scan stops
        // at a digit before reaching index -1.
        while (b >= 0 && rendered[b] !in '0'..'9') b--
        // Only the text ahead of the digits can carry the sign (ASCII or U+2212).
        val prefix = rendered.substring(0, a)
        // Both the ASCII hyphen and U+2212 MINUS SIGN map to an ASCII "-", so expected strings
        // need only the ASCII form. MoneyFormatter writes the sign ahead of the symbol, e.g.
        // "-$1,234.56", so the sign always lands in this prefix.
        val negative = if (prefix.contains('-') || prefix.contains('\u2212')) "-" else ""
        // The substring end is exclusive, hence b + 1. With "-$1,234.56", a is 2 and b is 9, so
        // the result is "-" + "1,234.56".
        return "$negative${rendered.substring(a, b + 1)}"
    }
}
