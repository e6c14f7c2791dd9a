/*
 * Serializable request body that wraps one GiftCard under the giftCard key.
 */
package com.seldaro.core.feature.giftcard.network

import com.seldaro.core.feature.giftcard.model.GiftCard
import kotlinx.serialization.Serializable

@Serializable
data class CreateGiftCardRequest(
    val giftCard: GiftCard
)
