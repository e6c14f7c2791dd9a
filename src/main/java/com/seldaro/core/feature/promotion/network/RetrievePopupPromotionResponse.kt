/*
 * Serializable reply with status, message and popup promotions; absent fields decode to empty
 * defaults.
 */
package com.seldaro.core.feature.promotion.network

import com.seldaro.core.feature.promotion.model.PopupPromotion
import kotlinx.serialization.Serializable

@Serializable
data class RetrievePopupPromotionResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<PopupPromotion> = emptyList()
)
