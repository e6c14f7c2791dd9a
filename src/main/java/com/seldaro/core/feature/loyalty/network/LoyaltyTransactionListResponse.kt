/*
 * Holds a decoded server reply that carries a list of loyalty transactions.
 */
package com.seldaro.core.feature.loyalty.network

import com.seldaro.core.feature.loyalty.model.LoyaltyTransaction
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates absent keys; a missing payload becomes null,
 * not an empty list.
 */
@Serializable
internal data class LoyaltyTransactionListResponse(
    val status:  String = "",
    val message: String = "",
    val payload: List<LoyaltyTransaction>? = null,
)
