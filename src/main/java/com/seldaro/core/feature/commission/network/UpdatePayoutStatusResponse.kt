package com.seldaro.core.feature.commission.network

import com.seldaro.core.feature.commission.model.Payout
import kotlinx.serialization.Serializable

// ------------------------------------------------------------------
// DATA
// ------------------------------------------------------------------

@Serializable
data class UpdatePayoutStatusResponse(
    val status: String = "",
    val message: String = "",
    val payload: Payout? = null
)
