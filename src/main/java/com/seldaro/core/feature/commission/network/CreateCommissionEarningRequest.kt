/*
 * Request body for creating a commission earning from one order, tied to a business, affiliate and
 * rule.
 */
package com.seldaro.core.feature.commission.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * Defaults are evaluated on each construction, and each timestamp reads the clock separately, so
 * createdAt and updatedAt can differ slightly.
 */
@Serializable
data class CreateCommissionEarningRequest(
    val businessId: String,
    val affiliateId: String,
    val ruleId: String,
    val orderId: String,
    @Serializable(with = MoneySerializer::class)
    val orderAmount: Money = Money.ZERO,
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO()
)
