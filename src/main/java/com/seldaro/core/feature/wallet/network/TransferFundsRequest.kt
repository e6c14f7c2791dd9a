/*
 * Serializable payload naming source and target wallets, an amount and an optional description.
 */
package com.seldaro.core.feature.wallet.network

import kotlinx.serialization.Serializable

@Serializable
data class TransferFundsRequest(
    val fromWalletId: String,
    val toWalletId: String,
    val amount: Long,
    val description: String = "",
)
