/*
 * Serializable payload of four optional identifiers, each defaulting to null so callers can set
 * any subset.
 */
package com.seldaro.core.feature.wallet.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveWalletRequest(
    val walletId: String? = null,
    val userId: String? = null,
    val customerId: String? = null,
    val businessId: String? = null
)
