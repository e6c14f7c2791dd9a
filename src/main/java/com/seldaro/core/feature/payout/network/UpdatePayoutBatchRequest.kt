/*
 * Serializable request for updating a payout batch's status and transaction reference; every field
 * has a default, so decoding succeeds when a field is absent.
 */
package com.seldaro.core.feature.payout.network

import com.seldaro.core.feature.payout.status.PayoutStatus
import kotlinx.serialization.Serializable

@Serializable
data class UpdatePayoutBatchRequest(
    val id: String = "",
    val status: PayoutStatus? = null,
    val transactionRef: String = ""
)
