/*
 * Request body for setting a payout's status; updatedAt defaults to the time the object is
 * constructed, so callers may omit it.
 */
package com.seldaro.core.feature.commission.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

@Serializable
data class UpdatePayoutStatusRequest(
    val id: String,
    val businessId: String,
    val status: String,
    val transactionRef: String = "",
    val updatedAt: String = getCurrentDateTimeInISO()
)
