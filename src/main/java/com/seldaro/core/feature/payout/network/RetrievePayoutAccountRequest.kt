/*
 * Serializable request holding an id and a seller id, each defaulting to an empty string.
 */
package com.seldaro.core.feature.payout.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrievePayoutAccountRequest(
    val id: String = "",
    val sellerId: String = ""
)
