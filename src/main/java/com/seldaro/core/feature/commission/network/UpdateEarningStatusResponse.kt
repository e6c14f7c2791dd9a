/*
 * Carries the server's reply to an earning status change, with the updated earning only when one
 * is returned.
 */
package com.seldaro.core.feature.commission.network

import com.seldaro.core.feature.commission.model.CommissionEarning
import kotlinx.serialization.Serializable

@Serializable
data class UpdateEarningStatusResponse(
    val status: String = "",
    val message: String = "",
    val payload: CommissionEarning? = null
)
