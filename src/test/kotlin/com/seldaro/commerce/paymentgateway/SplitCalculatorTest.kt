/*
 * Checks that SplitCalculator groups items by seller, sums each seller's amount and works out
 * commission on those totals. It also checks that items in more than one currency are refused with
 * IllegalArgumentException.
 */
package com.seldaro.commerce.paymentgateway

import com.seldaro.commerce.paymentgateway.split.SplitCalculator
import com.seldaro.commerce.paymentgateway.split.SplitItem
import org.junit.Assert.assertEquals
import org.junit.Test

class SplitCalculatorTest {
    @Test
    fun itemsAreGroupedPerSellerWithCommissionRoundedPerSeller() {
        val split = SplitCalculator.calculate(
            listOf(SplitItem("s1", 1000), SplitItem("s2", 1005), SplitItem("s1", 500)),
        )
        assertEquals(2505L, split.totalAmount)
        assertEquals(mapOf("s1" to 1500L, "s2" to 1005L), split.splits.associate { it.sellerId to it.amount })
        // s1's two items sum to 1,500, giving 150. s2's 1,005 gives 101, so a tenth of the total,
        // 100.5, rounds up once for the seller, not per item.
        assertEquals(mapOf("s1" to 150L, "s2" to 101L), split.splits.associate { it.sellerId to it.commission })
    }

    @Test(expected = IllegalArgumentException::class)
    fun mixedCurrenciesAreRejected() {
        SplitCalculator.calculate(listOf(SplitItem("s1", 100, "INR"), SplitItem("s2", 100, "USD")))
    }
}
