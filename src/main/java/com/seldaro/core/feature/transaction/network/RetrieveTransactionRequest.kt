/*
 * Serializable request payload for retrieving transactions, with optional lookup identifiers and
 * paging fields.
 */
package com.seldaro.core.feature.transaction.network

import kotlinx.serialization.Serializable

/**
 * Defaulted values such as null identifiers, page 0 and limit 50 are left out when encoded, unless
 * the Json instance enables encodeDefaults.
 */
@Serializable
data class RetrieveTransactionRequest(
    val transactionId: String? = null,
    val walletId: String? = null,
    val userId: String? = null,
    val customerId: String? = null,
    val businessId: String? = null,
    val orderId: String? = null,
    val clientRef: String? = null,
    val page: Int = 0,
    val limit: Int = 50,
)
