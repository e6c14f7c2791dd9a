/*
 * Describes one gift card transaction as a serializable record: the business and card, the type
 * and amount, the resulting balance, an optional reference and who performed it. The companion
 * factory fills every property except balanceAfter.
 */
package com.seldaro.core.feature.giftcard.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any of them, and both money
 * fields are encoded through MoneySerializer.
 */
@Serializable
data class GiftCardTransaction(
    val businessId: String = "",
    val giftCardId: String = "",
    val type: String = "",
    @Serializable(with = MoneySerializer::class) val amount: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val balanceAfter: Money = Money.ZERO,
    val referenceType: String = "",
    val referenceId: String = "",
    val description: String = "",
    val performedBy: String = ""
) : BaseDataClass() {
    companion object {
        /**
         * balanceAfter is not a parameter here, so it stays Money.ZERO unless set afterwards, for
         * example with copy.
         */
        fun create(
            businessId: String, giftCardId: String, type: String,
            amount: Money, referenceType: String = "", referenceId: String = "",
            description: String = "", performedBy: String = ""
        ) = GiftCardTransaction(
            businessId = businessId, giftCardId = giftCardId, type = type,
            amount = amount, referenceType = referenceType, referenceId = referenceId,
            description = description, performedBy = performedBy
        )
    }
}
