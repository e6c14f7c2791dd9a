package com.seldaro.core.feature.promotion.network

import kotlinx.serialization.Serializable

/**
 * Payload for popup promotion deletion API.
 */
@Serializable
data class DeletePopupPromotionRequest(
    val id: String = "",
    val businessId: String = ""
)
