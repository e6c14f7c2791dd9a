/*
 * Holds the serializable payload for creating a commission rule, with MoneySerializer encoding the
 * minimum order value.
 */
package com.seldaro.core.feature.commission.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * Only businessId is required. Defaults are evaluated per instance, so a request built without
 * timestamps calls getCurrentDateTimeInISO separately for createdAt and for updatedAt.
 */
@Serializable
data class CreateCommissionRuleRequest(
    val businessId: String,
    val type: String = "PERCENTAGE",
    val rate: Double = 0.0,
    @Serializable(with = MoneySerializer::class)
    val minOrderValue: Money = Money.ZERO,
    val categoryId: String = "",
    val isActive: Boolean = true,
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO()
)
