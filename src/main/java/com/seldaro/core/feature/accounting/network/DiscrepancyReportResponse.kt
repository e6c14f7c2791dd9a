/*
 * Serializable response envelope with status, message and event strings; the DiscrepancyReport
 * payload defaults to null when the input lacks it.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.DiscrepancyReport
import kotlinx.serialization.Serializable

@Serializable
data class DiscrepancyReportResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: DiscrepancyReport? = null
)
