/*
 * Serializable body for a request that sets an earning's status.
 */
package com.seldaro.core.feature.commission.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

@Serializable
data class UpdateEarningStatusRequest(
    val id: String,
    val businessId: String,
    val status: String,
    val updatedAt: String = getCurrentDateTimeInISO()
)
