/*
 * Serializable wallet update request: walletId is required, every other field defaults to null.
 */
package com.seldaro.core.feature.wallet.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateWalletRequest(
    val walletId: String,
    val balance: Long? = null,
    val status: String? = null,
    val currency: String? = null,
    val currencySymbol: String? = null
)
