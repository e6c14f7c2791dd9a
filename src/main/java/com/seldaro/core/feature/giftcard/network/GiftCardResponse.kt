/*
 * Serializable response envelope carrying a status, a message and at most one GiftCard.
 */
package com.seldaro.core.feature.giftcard.network

import com.seldaro.core.feature.giftcard.model.GiftCard
import kotlinx.serialization.Serializable

@Serializable
data class GiftCardResponse(
    val status: String = "",
    val message: String = "",
    val payload: GiftCard? = null
)
