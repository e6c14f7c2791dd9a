/*
 * Serializable request body pairing a card code with a business ID.
 */
package com.seldaro.core.feature.giftcard.network

import kotlinx.serialization.Serializable

@Serializable
data class CheckBalanceRequest(
    val code: String,
    val businessId: String
)
