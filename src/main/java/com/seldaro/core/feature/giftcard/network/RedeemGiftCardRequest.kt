/*
 * Request body for redeeming a gift card amount for a business, encoded and decoded with kotlinx
 * serialization.
 */
package com.seldaro.core.feature.giftcard.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * The amount goes through MoneySerializer, and callers may leave out the three reference fields,
 * which then default to empty strings.
 */
@Serializable
data class RedeemGiftCardRequest(
    val code: String,
    val businessId: String,
    @Serializable(with = MoneySerializer::class) val amount: Money,
    val referenceType: String = "",
    val referenceId: String = "",
    val performedBy: String = ""
)
