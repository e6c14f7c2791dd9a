package com.seldaro.core.feature.wallet.network

import com.seldaro.core.feature.currency.model.Currency
import kotlinx.serialization.Serializable

/**
 * Response to a funds transfer between two wallets.
 */
@Serializable
data class TransferFundsResponse(
    val status: String = "",
    val message: String?,
    val transactionId: String? = null,
    val fromWalletId: String? = null,
    val toWalletId: String? = null,
    val amount: Long? = null,
    val fromWalletNewBalance: Long? = null,
    val toWalletNewBalance: Long? = null,
    val currency: Currency? = null,
    val reference: String? = null,
    val createdAt: String? = null,
)
