/*
 * Serializable payout-creation response; defaults let a missing status, message or payload decode
 * as empty strings or null.
 */
package com.seldaro.core.feature.commission.network

import com.seldaro.core.feature.commission.model.Payout
import kotlinx.serialization.Serializable

@Serializable
data class CreatePayoutResponse(
    val status: String = "",
    val message: String = "",
    val payload: Payout? = null
)
