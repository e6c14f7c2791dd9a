/*
 * Serializable add-funds payload; description and reference default to empty strings.
 */
package com.seldaro.core.feature.wallet.network

import kotlinx.serialization.Serializable

@Serializable
data class AddFundsRequest(
    val walletId: String,
    val amount: Long,
    val description: String = "",
    val reference: String = ""
)
