/*
 * Decodes a loyalty-account reply into status text, message text and an optional account.
 */
package com.seldaro.core.feature.loyalty.network

import com.seldaro.core.feature.loyalty.model.LoyaltyAccount
import kotlinx.serialization.Serializable

/**
 * The defaults make every key optional when decoding.
 */
@Serializable
data class LoyaltyAccountResponse(
    val status: String = "",
    val message: String = "",
    val payload: LoyaltyAccount? = null
)
