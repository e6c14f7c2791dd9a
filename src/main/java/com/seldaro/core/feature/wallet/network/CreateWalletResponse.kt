/*
 * Serializable reply to wallet creation; the defaults let decoding succeed when status, message or
 * the Wallet payload are absent.
 */
package com.seldaro.core.feature.wallet.network

import com.seldaro.core.feature.wallet.model.Wallet
import kotlinx.serialization.Serializable

@Serializable
data class CreateWalletResponse(
    val status: String = "",
    val message: String = "",
    val payload: Wallet? = null,
)
