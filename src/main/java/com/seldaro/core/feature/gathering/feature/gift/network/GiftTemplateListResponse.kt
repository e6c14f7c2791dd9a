/*
 * Holds a decoded reply that wraps a list of gift card templates.
 */
package com.seldaro.core.feature.gathering.feature.gift.network

import com.seldaro.core.feature.gathering.feature.gift.model.GiftCardTemplate
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to empty strings or an empty list.
 */
@Serializable
data class GiftTemplateListResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<GiftCardTemplate> = emptyList()
)
