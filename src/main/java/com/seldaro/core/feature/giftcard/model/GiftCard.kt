/*
 * Holds one gift card as a serializable data class. Both balances go through MoneySerializer, and
 * every field has a default, so a plain constructor call gives empty strings, zero balances,
 * status "ACTIVE" and currency "INR". The companion factory is the path for new cards, while the
 * constructor with defaults also serves other callers.
 */
package com.seldaro.core.feature.giftcard.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * A redeemable gift card issued by the business.
 */
@Serializable
data class GiftCard(
    val businessId: String = "",
    val code: String = "",
    @Serializable(with = MoneySerializer::class) val initialBalance: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val currentBalance: Money = Money.ZERO,
    val currencyCode: String = "INR",
    val status: String = "ACTIVE",
    val purchasedBy: String = "",
    val recipientEmail: String = "",
    val recipientName: String = "",
    val message: String = "",
    val expiresAt: String = "",
    val isDigital: Boolean = true,
) : BaseDataClass() {

    /**
     * The factory copies initialBalance into currentBalance, so a new card starts unspent: an
     * initialBalance of 500 gives a currentBalance of 500. It takes no status, so every created
     * card starts with the default "ACTIVE".
     */
    companion object {
        /**
         * Factory that initialises [currentBalance] equal to [initialBalance].
         * Use this whenever creating a new gift card.
         */
        fun create(
            businessId: String,
            code: String,
            initialBalance: Money,
            currencyCode: String = "INR",
            purchasedBy: String,
            recipientEmail: String = "",
            recipientName: String = "",
            message: String = "",
            expiresAt: String = "",
            isDigital: Boolean = true,
        ): GiftCard = GiftCard(
            businessId = businessId,
            code = code,
            initialBalance = initialBalance,
            currentBalance = initialBalance,
            currencyCode = currencyCode,
            purchasedBy = purchasedBy,
            recipientEmail = recipientEmail,
            recipientName = recipientName,
            message = message,
            expiresAt = expiresAt,
            isDigital = isDigital,
        )
    }
}
