/*
 * Holds a decoded reply that wraps one gift wallet.
 */
package com.seldaro.core.feature.gathering.feature.gift.network

import com.seldaro.core.feature.gathering.feature.gift.model.GiftWallet
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to empty strings, and a missing payload becomes null.
 */
@Serializable
data class GiftWalletResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: GiftWallet? = null
)
