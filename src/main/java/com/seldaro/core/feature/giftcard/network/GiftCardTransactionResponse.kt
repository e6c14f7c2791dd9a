/*
 * Decodes a gift card transaction reply, where missing keys fall back to empty strings and a null
 * payload.
 */
package com.seldaro.core.feature.giftcard.network

import com.seldaro.core.feature.giftcard.model.GiftCardTransaction
import kotlinx.serialization.Serializable

@Serializable
data class GiftCardTransactionResponse(
    val status: String = "",
    val message: String = "",
    val payload: GiftCardTransaction? = null
)
