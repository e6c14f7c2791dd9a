/*
 * Applies gift card rules with no side effects: validate gathers every error message rather than
 * stopping at the first, and isExpired feeds both effectiveStatus and canRedeem.
 */
package com.seldaro.core.feature.giftcard.handler

import com.seldaro.core.feature.giftcard.model.GiftCard
import com.seldaro.core.feature.money.Money

internal class GiftCardHandler : IGiftCardHandler {
    override fun validate(giftCard: GiftCard): List<String> {
        val errors = mutableListOf<String>()
        if (giftCard.businessId.isBlank()) errors += "businessId is required"
        if (giftCard.code.isBlank()) errors += "code is required"
        if (!giftCard.initialBalance.isPositive) errors += "initialBalance must be positive"
        if (giftCard.currencyCode.isBlank()) errors += "currencyCode is required"
        return errors
    }

    override fun isExpired(giftCard: GiftCard, currentDateIso: String): Boolean {
        if (giftCard.expiresAt.isBlank()) return false
        // Compares ISO date strings as text, so both need the same layout; an expiry equal to the
        // current date is not yet expired.
        return currentDateIso > giftCard.expiresAt
    }

    override fun effectiveStatus(giftCard: GiftCard, currentDateIso: String): String {
        // Only an ACTIVE card becomes EXPIRED; every other status is returned unchanged.
        return if (giftCard.status == "ACTIVE" && isExpired(giftCard, currentDateIso)) {
            "EXPIRED"
        } else {
            giftCard.status
        }
    }

    override fun canRedeem(giftCard: GiftCard, amount: Money, currentDateIso: String): Boolean {
        // A zero or negative amount is refused before any card state is read.
        if (!amount.isPositive) return false
        if (giftCard.status != "ACTIVE") return false
        if (giftCard.currentBalance < amount) return false
        return !isExpired(giftCard, currentDateIso)
    }
}
