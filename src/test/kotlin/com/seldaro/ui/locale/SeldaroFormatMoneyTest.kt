/*
 * Checks money formatting from minor units: Indian lakh grouping for INR, the minus before the
 * symbol, and the code as the prefix when no symbol is passed.
 */
package com.seldaro.ui.locale

import org.junit.Assert.assertEquals
import org.junit.Test

class SeldaroFormatMoneyTest {
    @Test
    fun formatsMinorUnitsWithTheCurrencysGroupingAndSymbol() {
        assertEquals("₹12,34,567.89", SeldaroFormat.money(123456789L, "INR", "₹"))
        assertEquals("-$1,234.05", SeldaroFormat.money(-123405L, "USD", "$"))
        assertEquals("XYZ100.00", SeldaroFormat.money(10000L, "XYZ"))
    }
}
