/*
 * Holds a withdrawal result decoded by kotlinx.serialization, with amounts as Long and everything
 * except status optional.
 */
package com.seldaro.core.feature.wallet.network

import com.seldaro.core.feature.currency.model.Currency
import kotlinx.serialization.Serializable

/**
 * With default Json settings, message has no default value, so its key must be present, even as
 * null; every other field falls back to its default when missing.
 */
@Serializable
data class WithdrawFundsResponse(
    val status: String = "",
    val message: String?,
    val transactionId: String? = null,
    val walletId: String? = null,
    val amount: Long? = null,
    val newBalance: Long? = null,
    val currency: Currency? = null,
    val withdrawalMethod: String? = null,
    val reference: String? = null,
    val estimatedProcessingTime: String? = null,
    val createdAt: String? = null
)
