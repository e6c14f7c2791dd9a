package com.seldaro.core.feature.giftcard.network

import kotlinx.serialization.Serializable

/**
 * Request DTO for retrieving a gift card
 */
@Serializable
data class RetrieveGiftCardRequest(
    val giftCardId: String? = null,
    val code: String? = null,
    val businessId: String? = null
)
