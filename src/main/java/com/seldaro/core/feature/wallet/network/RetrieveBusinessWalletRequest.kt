/*
 * Serializable payload with a single optional businessId that defaults to null when omitted.
 */
package com.seldaro.core.feature.wallet.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveBusinessWalletRequest(
    val businessId: String? = null
)
