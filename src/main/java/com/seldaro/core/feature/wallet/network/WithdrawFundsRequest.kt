/*
 * Serializable withdrawal request where only walletId and amount are required and the other fields
 * default.
 */
package com.seldaro.core.feature.wallet.network

import kotlinx.serialization.Serializable

@Serializable
data class WithdrawFundsRequest(
    val walletId: String,
    val amount: Long,
    val description: String = "",
    val reference: String = ""
)
