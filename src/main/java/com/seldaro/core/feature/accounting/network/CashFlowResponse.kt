/*
 * Serializable response wrapper with status, message and event strings, plus a CashFlowReport
 * payload that is null when the input omits it.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.CashFlowReport
import kotlinx.serialization.Serializable

@Serializable
data class CashFlowResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: CashFlowReport? = null
)
