/*
 * Serializable wrapper for a list of payout batches, whose payload is null when the field is
 * absent.
 */
package com.seldaro.core.feature.payout.network

import com.seldaro.core.feature.payout.model.PayoutBatch
import kotlinx.serialization.Serializable

@Serializable
internal data class PayoutBatchListResponse(val payload: List<PayoutBatch>? = null)
