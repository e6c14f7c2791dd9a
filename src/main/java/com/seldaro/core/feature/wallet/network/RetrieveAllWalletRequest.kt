/*
 * Serializable holder of three optional string identifiers, each null unless supplied.
 */
package com.seldaro.core.feature.wallet.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveAllWalletRequest(
    val userId: String? = null,
    val customerId: String? = null,
    val businessId: String? = null,
)
