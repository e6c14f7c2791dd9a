/*
 * Serializable result of a wallet operation, where defaults let JSON missing any field still
 * decode.
 */
package com.seldaro.core.feature.wallet.network

import com.seldaro.core.feature.wallet.model.Wallet
import kotlinx.serialization.Serializable

@Serializable
data class WalletOperationResponse(
    val success: Boolean = false,
    val message: String = "",
    val payload: Wallet? = null
)
