/*
 * Serializable request for one gift card's transactions within a business; page and limit default
 * to null when no paging is given.
 */
package com.seldaro.core.feature.giftcard.network

import kotlinx.serialization.Serializable

@Serializable
data class GetGiftCardTransactionsRequest(
    val giftCardId: String,
    val businessId: String,
    val page: Int? = null,
    val limit: Int? = null,
)
