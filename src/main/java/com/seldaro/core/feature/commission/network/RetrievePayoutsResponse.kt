/*
 * Reply listing payouts: status, message and the payouts, an empty list when payload is absent.
 */
package com.seldaro.core.feature.commission.network

import com.seldaro.core.feature.commission.model.Payout
import kotlinx.serialization.Serializable

@Serializable
data class RetrievePayoutsResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Payout> = emptyList()
)
