/*
 * Checks GiftCardCommerceHandler's redemption rules and display text against one INR card whose
 * Money(1_234) balance the checks read as 12.34. The handler is built directly, without Koin.
 */
package com.seldaro.commerce.feature.giftcard

import com.seldaro.commerce.feature.giftcard.handler.GiftCardCommerceHandler
import com.seldaro.core.feature.giftcard.model.GiftCard
import com.seldaro.core.feature.money.Money
import org.junit.Assert.assertEquals
import org.junit.Test

class GiftCardArithmeticTest {
    private val handler = GiftCardCommerceHandler()
    private val card = GiftCard(code = "ABCD1234EF", currentBalance = Money(1_234), currencyCode = "INR", expiresAt = "2030-01-01")

    @Test
    fun redemptionNeedsBalanceActiveStatusAndAnUnexpiredCard() {
        // Amounts are in currency units: 12.34 fits the balance exactly, 12.35 does not, and zero
        // is refused; a day past expiresAt both blocks redemption and reports EXPIRED.
        assertEquals(true, handler.canRedeem(card, 12.34, "2029-12-31"))
        assertEquals(false, handler.canRedeem(card, 12.35, "2029-12-31"))
        assertEquals(false, handler.canRedeem(card, 0.0, "2029-12-31"))
        assertEquals(false, handler.canRedeem(card, 1.0, "2030-01-02"))
        assertEquals("EXPIRED", handler.effectiveStatus(card, "2030-01-02"))
        assertEquals(false, handler.canRedeem(card.copy(status = "BLOCKED"), 1.0, "2029-12-31"))
    }

    @Test
    fun balanceAndCodeDisplay() {
        assertEquals("INR 12.34", handler.formatBalance(card))
        // Masking keeps the last four characters and replaces the rest with stars; a
        // four-character code is shown unchanged.
        assertEquals("******34EF", handler.maskedCode(card))
        assertEquals("AB12", handler.maskedCode(card.copy(code = "AB12")))
    }
}
