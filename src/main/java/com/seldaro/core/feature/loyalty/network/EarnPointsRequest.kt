/*
 * Serializable payload carrying business, customer and program ids plus a Money amount; the three
 * trailing strings default to empty when left out.
 */
package com.seldaro.core.feature.loyalty.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

@Serializable
data class EarnPointsRequest(
    val businessId: String,
    val customerId: String,
    val programId: String,
    @Serializable(with = MoneySerializer::class)
    val currencyAmount: Money,
    val referenceType: String = "",
    val referenceId: String = "",
    val description: String = "",
)
