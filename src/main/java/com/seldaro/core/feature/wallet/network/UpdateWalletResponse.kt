/*
 * Serializable wallet-update reply; every field has a default, so absent JSON keys still decode.
 */
package com.seldaro.core.feature.wallet.network

import com.seldaro.core.feature.wallet.model.Wallet
import kotlinx.serialization.Serializable

@Serializable
data class UpdateWalletResponse(
    val status: String = "",
    val message: String = "",
    val payload: Wallet? = null
)
