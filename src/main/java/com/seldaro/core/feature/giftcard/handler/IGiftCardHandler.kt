/*
 * Declares the gift card rule checks; callers pass the current date as an ISO string, so the shown
 * implementation reads no clock.
 */
package com.seldaro.core.feature.giftcard.handler

import com.seldaro.core.feature.giftcard.model.GiftCard
import com.seldaro.core.feature.money.Money

interface IGiftCardHandler {
    fun validate(giftCard: GiftCard): List<String>
    fun isExpired(giftCard: GiftCard, currentDateIso: String): Boolean
    fun canRedeem(giftCard: GiftCard, amount: Money, currentDateIso: String): Boolean
    fun effectiveStatus(giftCard: GiftCard, currentDateIso: String): String
}
