/*
 * Serializable balance reply: status and message default to empty strings, and the Wallet payload
 * is null when absent.
 */
package com.seldaro.core.feature.wallet.network

import com.seldaro.core.feature.wallet.model.Wallet
import kotlinx.serialization.Serializable

@Serializable
data class WalletBalanceResponse(
    val status: String = "",
    val message: String = "",
    val payload: Wallet? = null
)
