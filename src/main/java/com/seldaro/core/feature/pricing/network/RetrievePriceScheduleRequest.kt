/*
 * Serializable schedule lookup fields: the strings default to empty and isActive defaults to null.
 */
package com.seldaro.core.feature.pricing.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrievePriceScheduleRequest(
    val productId: String = "",
    val priceRuleId: String = "",
    val scheduleType: String = "",
    val isActive: Boolean? = null,
)
