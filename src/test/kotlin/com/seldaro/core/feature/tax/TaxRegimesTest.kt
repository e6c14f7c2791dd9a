/*
 * Runs TaxRegimes lookup and the GST, VAT and no-tax calculations on one fixed cart for store KA.
 * The cart is two items at 5000 minor units each, taxed at 18%, for a 10000 subtotal. Shipping is
 * added to that subtotal and the discount taken from it before tax.
 */
package com.seldaro.core.feature.tax

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.tax.model.TaxCalculationRequest
import com.seldaro.core.feature.tax.model.TaxableItem
import com.seldaro.core.feature.tax.regime.NoTaxRegime
import com.seldaro.core.feature.tax.regime.TaxRegimes
import com.seldaro.core.feature.tax.regime.UnverifiedTaxRegimeException
import com.seldaro.core.feature.tax.regime.VatRegime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class TaxRegimesTest {

    private fun request(address: String = "", shipping: Long = 0, discount: Long = 0) = TaxCalculationRequest(
        storeId = "KA",
        customerAddress = address,
        items = listOf(TaxableItem(quantity = 2, unitPrice = Money(5_000), taxRate = 18.0)),
        shippingAmount = Money(shipping),
        discountAmount = Money(discount),
    )

    @Test
    fun gstSplitsIntraStateAndUsesIgstInterState() {
        // With an empty customer address the sale counts as intra-state, so the 18% rate is split
        // into two 9% lines.
        val gst = TaxRegimes.require("IN_GST")
        val intra = gst.calculate(request(shipping = 1_000))
        assertEquals(listOf("CGST" to 9.0, "SGST" to 9.0), intra.taxBreakdown.map { it.name to it.rate })
        // 9% of (10000 + 1000 shipping) per half.
        assertEquals(listOf(Money(990), Money(990)), intra.taxBreakdown.map { it.amount })
        assertEquals(Money(1_980), intra.totalTax)
        assertEquals(Money(12_980), intra.totalAmount)

        // An address of MH differs from store KA, so the full rate goes on a single IGST line.
        val inter = gst.calculate(request(address = "MH", discount = 2_000))
        assertEquals(listOf("IGST" to 18.0), inter.taxBreakdown.map { it.name to it.rate })
        // 18% of the discounted 8000.
        assertEquals(Money(1_440), inter.totalTax)
        assertEquals(Money(9_440), inter.totalAmount)
    }

    @Test
    fun singleLineAndNoTaxRegimes() {
        assertSame(VatRegime, TaxRegimes.require("GB_VAT"))
        assertSame(VatRegime, TaxRegimes.require("DE_VAT"))
        // VAT is one line at the item rate on the same 11000 base, which gives the same 12980
        // total as intra-state GST.
        val vat = VatRegime.calculate(request(shipping = 1_000))
        assertEquals(listOf("VAT" to 18.0), vat.taxBreakdown.map { it.name to it.rate })
        assertEquals(Money(11_000), vat.taxBreakdown.single().taxableAmount)
        assertEquals(Money(12_980), vat.totalAmount)
        val discounted = VatRegime.calculate(request(discount = 2_000))
        assertEquals(Money(8_000) to Money(1_440), discounted.taxBreakdown.single().taxableAmount to discounted.totalTax)

        // The 20000 discount exceeds the 10000 subtotal, yet the total is the 1000 shipping alone
        // rather than a negative figure.
        val none = TaxRegimes.require("TAX_FREE").calculate(request(shipping = 1_000, discount = 20_000))
        assertSame(NoTaxRegime, TaxRegimes.require("TAX_FREE"))
        assertEquals(Money.ZERO, none.totalTax)
        assertEquals(Money(1_000), none.totalAmount)
    }

    @Test
    fun unknownOrUnverifiedCodesFailClosed() {
        // Lookup is case-sensitive: the lowercase code finds nothing.
        assertNull(TaxRegimes.resolveOrNull("in_gst"))
        assertThrows { TaxRegimes.require("XX_UNKNOWN") }
        // The exception may come from require or from calculate, and the helper accepts either.
        assertThrows { TaxRegimes.require("UNVERIFIED").calculate(request()) }
    }

    /**
     * Passes only on UnverifiedTaxRegimeException. Any other exception propagates and fails the
     * test, and a block that throws nothing raises AssertionError.
     */
    private fun assertThrows(block: () -> Unit) {
        try {
            block()
        } catch (e: UnverifiedTaxRegimeException) {
            return
        }
        throw AssertionError("expected UnverifiedTaxRegimeException")
    }
}
