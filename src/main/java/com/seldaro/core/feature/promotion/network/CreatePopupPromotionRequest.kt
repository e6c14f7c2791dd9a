/*
 * Serializable request body for creating a popup promotion, with every field defaulted so callers
 * set only what they need.
 */
package com.seldaro.core.feature.promotion.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * createdAt and updatedAt each call getCurrentDateTimeInISO separately when an instance is built,
 * so the two timestamps can differ slightly.
 */
@Serializable
data class CreatePopupPromotionRequest(
    val businessId: String = "",
    val storeId: String = "",
    val title: String = "",
    val content: String = "",
    val imageUrl: String = "",
    val actionUrl: String = "",
    val triggerType: String = "ON_LOAD",
    val triggerValue: Int = 0,
    val frequency: String = "ONCE",
    val startDate: String = "",
    val endDate: String = "",
    val targetAudience: String = "ALL",
    val priority: Int = 0,
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO()
)
