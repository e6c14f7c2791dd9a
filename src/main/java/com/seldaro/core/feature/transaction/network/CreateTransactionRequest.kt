/*
 * Holds the kotlinx.serialization payload for creating a transaction: wallet, user, business and
 * customer ids, type and amount are required, while every other field defaults to an empty string.
 */
package com.seldaro.core.feature.transaction.network

import kotlinx.serialization.Serializable

/**
 * Under default Json settings, fields still at their defaults are left out of the encoded output
 * unless encodeDefaults is enabled.
 */
@Serializable
data class CreateTransactionRequest(
    val walletId: String,
    val userId: String,
    val businessId: String,
    val customerId: String,
    val orderId: String = "",
    val type: String,
    val amount: Long,
    val currencyId: String = "",
    val currencySymbol: String = "",
    val description: String = "",
    val reference: String = "",
    val paymentMethod: String = "",
    val gatewayResponse: String = "",
)
