/*
 * Holds the fields sent to update one popup promotion as a serializable request body, defaulting
 * to empty strings or nulls.
 */
package com.seldaro.core.feature.promotion.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * The updatedAt default is computed on each construction, but copy() keeps the existing timestamp
 * unless a new one is passed.
 */
@Serializable
data class UpdatePopupPromotionRequest(
    val id: String="",
    val businessId: String = "",
    val title: String= "",
    val content: String = "",
    val imageUrl: String = "",
    val actionUrl: String="",
    val triggerType: String="",
    val triggerValue: Int?= null,
    val frequency: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val targetAudience: String = "",
    val priority: Int? = null,
    val isActive: Boolean? = null,
    val updatedAt: String = getCurrentDateTimeInISO()
)
