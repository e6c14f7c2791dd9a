/*
 * Holds a decoded add-funds reply, where status defaults to empty text and all other fields may be
 * null.
 */
package com.seldaro.core.feature.wallet.network

import com.seldaro.core.feature.currency.model.Currency
import kotlinx.serialization.Serializable

/**
 * Only message lacks a default, so with default Json settings a payload missing that key fails to
 * decode.
 */
@Serializable
data class AddFundsResponse(
    val status: String = "",
    val message: String?,
    val transactionId: String? = null,
    val walletId: String? = null,
    val amount: Long? = null,
    val newBalance: Long? = null,
    val currency: Currency? = null,
    val paymentMethod: String? = null,
    val reference: String? = null,
    val createdAt: String? = null
)
