package com.seldaro.core.feature.giftcard.network

import kotlinx.serialization.Serializable

/**
 * Request DTO for retrieving all gift cards
 */
@Serializable
data class RetrieveAllGiftCardsRequest(
    val businessId: String,
    val status: String? = null,
    val purchasedBy: String? = null,
    val page: Int? = null,
    val limit: Int? = null
)
