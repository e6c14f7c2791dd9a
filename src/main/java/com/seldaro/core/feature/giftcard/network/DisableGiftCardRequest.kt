/*
 * Serializable request body naming one gift card by ID within a business.
 */
package com.seldaro.core.feature.giftcard.network

import kotlinx.serialization.Serializable

@Serializable
data class DisableGiftCardRequest(
    val giftCardId: String,
    val businessId: String
)
