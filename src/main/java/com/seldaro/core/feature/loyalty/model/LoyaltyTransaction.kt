/*
 * Defines a serializable loyalty ledger record whose fields all have defaults, so it can be built
 * empty, decoded from partial data, or assembled through the companion factory; the money amount
 * is encoded through MoneySerializer.
 */
package com.seldaro.core.feature.loyalty.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Immutable ledger entry of a loyalty point movement.
 */
@Serializable
data class LoyaltyTransaction(
    val businessId: String = "",
    val accountId: String = "",
    val customerId: String = "",
    val programId: String = "",
    val type: String = "",
    val points: Int = 0,
    val balanceAfter: Int = 0,
    val referenceType: String = "",
    val referenceId: String = "",
    val description: String = "",
    @Serializable(with = MoneySerializer::class)
    val currencyAmount: Money = Money.ZERO,
) : BaseDataClass() {

    companion object {
        /**
         * Builds a transaction from the required identifiers, type and point count, passing the
         * optional fields through; balanceAfter is not a parameter, so it stays at 0 unless set
         * later with copy or the constructor.
         */
        fun create(
            businessId: String,
            accountId: String,
            customerId: String,
            programId: String,
            type: String,
            points: Int,
            referenceType: String = "",
            referenceId: String = "",
            description: String = "",
            currencyAmount: Money = Money.ZERO,
        ) = LoyaltyTransaction(
            businessId = businessId,
            accountId = accountId,
            customerId = customerId,
            programId = programId,
            type = type,
            points = points,
            referenceType = referenceType,
            referenceId = referenceId,
            description = description,
            currencyAmount = currencyAmount,
        )
    }
}
