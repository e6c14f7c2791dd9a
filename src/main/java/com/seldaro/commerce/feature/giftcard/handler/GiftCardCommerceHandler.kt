package com.seldaro.commerce.feature.giftcard.handler

import com.seldaro.core.feature.giftcard.handler.GiftCardHandler
import com.seldaro.core.feature.giftcard.model.GiftCard
import com.seldaro.core.feature.money.Money
import org.koin.mp.KoinPlatform
import kotlin.math.round

/**
 * Commerce wrapper for the core [GiftCardHandler].
 * Exposes the masked card code for safe display.
 */
class GiftCardCommerceHandler {
    private val coreHandler = GiftCardHandler()

    /** Whether the card can be redeemed for [amount] at [currentDateIso]. */
    fun canRedeem(
        giftCard: GiftCard,
        amount: Double,
        currentDateIso: String
    ): Boolean = coreHandler.canRedeem(giftCard, Money.fromDouble(amount), currentDateIso)

    /** Whether the card is expired at [currentDateIso]. */
    fun isExpired(
        giftCard: GiftCard,
        currentDateIso: String
    ): Boolean = coreHandler.isExpired(giftCard, currentDateIso)

    /** The card's effective status at [currentDateIso]. */
    fun effectiveStatus(
        giftCard: GiftCard,
        currentDateIso: String
    ): String = coreHandler.effectiveStatus(giftCard, currentDateIso)

    /** Display-ready balance: currency code followed by the balance rounded to two decimals. */
    fun formatBalance(giftCard: GiftCard): String {
        // Scales to cents before rounding to whole, so 12.3456 becomes 1234.56, rounds to 1235,
        // and shows as "12.35".
        val rounded = round(giftCard.currentBalance.toDouble() * 100.0) / 100.0
        return "${giftCard.currencyCode} $rounded"
    }

    /** Keeps the last 4 characters of the code and masks the rest with '*'.
     * Returns the whole code if it's ≤ 4 characters. */
    fun maskedCode(giftCard: GiftCard): String {
        val code = giftCard.code
        // Codes of four or fewer characters come back unmasked.
        if (code.length <= 4) return code
        val lastFour = code.takeLast(4)
        // The mask keeps the code's full length, so "ABCD1234EF" becomes "******34EF".
        return "*".repeat(code.length - 4) + lastFour
    }

    companion object {
        /**
         * Resolved from the global Koin container, so Koin must already be started with this type
         * registered.
         */
        fun shared(): GiftCardCommerceHandler = KoinPlatform.getKoin().get()
    }
}
