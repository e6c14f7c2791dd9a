/*
 * Serializable reply envelope: status, message and event strings plus a profit-and-loss report
 * payload, null when absent.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.ProfitAndLossReport
import kotlinx.serialization.Serializable

@Serializable
data class ProfitAndLossResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: ProfitAndLossReport? = null
)
