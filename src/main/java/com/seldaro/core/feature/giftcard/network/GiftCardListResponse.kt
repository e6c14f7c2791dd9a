/*
 * Serializable envelope carrying a list of gift cards; if status or message is absent it decodes
 * as an empty string, and an absent payload decodes as null.
 */
package com.seldaro.core.feature.giftcard.network

import com.seldaro.core.feature.giftcard.model.GiftCard
import kotlinx.serialization.Serializable

@Serializable
data class GiftCardListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<GiftCard>? = null,
)
