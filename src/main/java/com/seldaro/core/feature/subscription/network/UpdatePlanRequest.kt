/*
 * Holds a plan update identified by id and businessId; every other field is nullable and defaults
 * to null, so callers set only what they change.
 */
package com.seldaro.core.feature.subscription.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Price is encoded through MoneySerializer instead of a serializer of Money's own.
 */
@Serializable
data class UpdatePlanRequest(
    val id: String,
    val businessId: String,
    val name: String? = null,
    val description: String? = null,
    @Serializable(with = MoneySerializer::class) val price: Money? = null,
    val isActive: Boolean? = null,
    val features: List<String>? = null,
    val maxSubscribers: Int? = null,
)
