/*
 * Serializable payload for updating one commission rule, identified by id and businessId, with
 * optional fields defaulting to empty, null or zero.
 */
package com.seldaro.core.feature.commission.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * MoneySerializer encodes minOrderValue, and updatedAt is stamped with the current ISO time
 * whenever it is not supplied.
 */
@Serializable
data class UpdateCommissionRuleRequest(
    val id: String,
    val businessId: String,
    val type: String = "",
    val rate: Double? = null,
    @Serializable(with = MoneySerializer::class)
    val minOrderValue: Money = Money.ZERO,
    val categoryId: String = "",
    val isActive: Boolean? = null,
    val updatedAt: String = getCurrentDateTimeInISO()
)
