/*
 * Holds the request for creating one seller's payout batch, encoded by kotlinx.serialization, with
 * the amount handled by MoneySerializer.
 */
package com.seldaro.core.feature.payout.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding a payload with a missing key fills in zero, an empty
 * string or list, or INR.
 */
@Serializable
public data class CreatePayoutBatchRequest(
    val sellerId: String = "",
    @Serializable(with = MoneySerializer::class) val amount: Money = Money.ZERO,
    val currency: String = "INR",
    val settledOrders: List<String> = emptyList(),
    val periodStart: String = "",
    val periodEnd: String = "",
)
