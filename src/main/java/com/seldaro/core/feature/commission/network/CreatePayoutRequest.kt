/*
 * Holds the payload for creating an affiliate payout, serialized with kotlinx.serialization, with
 * the amount encoded by MoneySerializer.
 */
package com.seldaro.core.feature.commission.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * When omitted, createdAt and updatedAt each call getCurrentDateTimeInISO separately at
 * construction, so the two values can differ slightly.
 */
@Serializable
data class CreatePayoutRequest(
    val businessId: String,
    val affiliateId: String,
    @Serializable(with = MoneySerializer::class)
    val amount: Money,
    val method: String,
    val earningIds: List<String> = emptyList(),
    val note: String = "",
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO()
)
