/*
 * Decoded reply carrying status text, a message and an optional list of wallets.
 */
package com.seldaro.core.feature.wallet.network

import com.seldaro.core.feature.wallet.model.Wallet
import kotlinx.serialization.Serializable

/**
 * Absent JSON fields take the defaults below: empty strings and a null payload.
 */
@Serializable
data class RetrieveWalletResponse(
    val status : String = "",
    val message : String = "",
    val payload : List<Wallet>? = null
)
