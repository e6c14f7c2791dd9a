/*
 * Compares MoneyFormatter with the MoneyGolden fixture and a few direct cases, then checks the
 * IsoCurrency table and Money's unit conversions.
 */
package com.seldaro.core.feature.money

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MoneyFormatterTest {

    @Test
    fun formatterMatchesGoldenFixture() {
        for (case in MoneyGolden.CASES) {
            // EITHER passes null, which leaves the grouping choice to the formatter. Only the
            // numeric body is compared, with case.why as the failure message.
            val indian = when (case.grouping) {
                MoneyGrouping.INDIAN -> true
                MoneyGrouping.WESTERN -> false
                MoneyGrouping.EITHER -> null
            }
            val rendered = MoneyFormatter.format(Money(case.minorUnits), case.currencyCode, indian)
            assertEquals(case.why, case.expectedNumeric, MoneyGolden.numericBodyOf(rendered))
        }
    }

    @Test
    fun groupingFollowsCurrencyAndSignLeads() {
        // 123456789 minor units at two decimals is 1234567.89. INR groups in twos after the first
        // thousand, while USD groups in threes.
        assertEquals("₹12,34,567.89", MoneyFormatter.format(Money(123_456_789), "INR"))
        assertEquals("$1,234,567.89", MoneyFormatter.format(Money(123_456_789), "USD"))
        assertEquals("-¥1,000", MoneyFormatter.format(Money(-1_000), "JPY"))
    }

    @Test
    fun isoTableKnowsCodesAndScales() {
        assertTrue(IsoCurrency.isKnown("usd"))
        assertTrue(IsoCurrency.isKnown("KWD"))
        assertFalse(IsoCurrency.isKnown("XYZ"))
        assertEquals(1000L, IsoCurrency.scaleFor("IQD"))
        assertEquals(1234, Money.fromDouble(12.34).amountInSmallestUnit.toInt())
        // KWD has three decimals, so 12340 minor units is 12.34.
        assertEquals(12.34, Money(12_340).toDouble("KWD"), 0.0)
    }
}
