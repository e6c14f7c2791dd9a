/*
 * Serializable envelope for a payout batch action result; missing keys decode as a null batch or
 * empty status and message.
 */
package com.seldaro.core.feature.payout.network

import com.seldaro.core.feature.payout.model.PayoutBatch
import kotlinx.serialization.Serializable

@Serializable
internal data class PayoutBatchActionResponse(
    val status: String = "",
    val message: String = "",
    val payload: PayoutBatch? = null,
)
