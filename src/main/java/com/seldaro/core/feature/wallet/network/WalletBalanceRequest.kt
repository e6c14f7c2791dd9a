/*
 * Serializable request that names a wallet or user by id; either id may be left null.
 */
package com.seldaro.core.feature.wallet.network

import kotlinx.serialization.Serializable

@Serializable
data class WalletBalanceRequest(
    val walletId: String? = null,
    val userId: String? = null
)
