/*
 * Serializable envelope for a payout account list; missing keys decode as a null payload or empty
 * status and message.
 */
package com.seldaro.core.feature.payout.network

import com.seldaro.core.feature.payout.model.PayoutAccount
import kotlinx.serialization.Serializable

@Serializable
internal data class PayoutAccountListResponse(
    val payload: List<PayoutAccount>? = null,
    val status: String = "",
    val message: String = "",
)
