/*
 * Serializable response envelope carrying a status, a message and a list of GiftCardTransaction
 * entries.
 */
package com.seldaro.core.feature.giftcard.network

import com.seldaro.core.feature.giftcard.model.GiftCardTransaction
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to empty strings or a null list.
 */
@Serializable
data class GiftCardTransactionListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<GiftCardTransaction>? = null
)
