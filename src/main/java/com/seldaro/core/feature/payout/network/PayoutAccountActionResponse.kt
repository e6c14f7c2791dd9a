/*
 * Holds the reply to a payout account action: status and message strings, and a PayoutAccount
 * payload that defaults to null.
 */
package com.seldaro.core.feature.payout.network

import com.seldaro.core.feature.payout.model.PayoutAccount
import kotlinx.serialization.Serializable

@Serializable
data class PayoutAccountActionResponse(
    val status: String = "",
    val message: String = "",
    val payload: PayoutAccount? = null
)
