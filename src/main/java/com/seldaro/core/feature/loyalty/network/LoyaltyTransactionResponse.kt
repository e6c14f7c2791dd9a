/*
 * Holds a decoded server reply that carries at most one loyalty transaction.
 */
package com.seldaro.core.feature.loyalty.network

import com.seldaro.core.feature.loyalty.model.LoyaltyTransaction
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to their defaults, so a payload missing from the JSON stays null.
 */
@Serializable
internal data class LoyaltyTransactionResponse(
    val status:  String = "",
    val message: String = "",
    val payload: LoyaltyTransaction? = null,
)
