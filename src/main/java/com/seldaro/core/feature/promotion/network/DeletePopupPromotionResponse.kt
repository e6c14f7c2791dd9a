package com.seldaro.core.feature.promotion.network

import kotlinx.serialization.Serializable

/** Response status for popup promotion deletion. */
@Serializable
data class DeletePopupPromotionResponse(
    val status: String = "",
    val message: String = ""
)
