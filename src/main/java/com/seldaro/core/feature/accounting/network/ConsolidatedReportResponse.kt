/*
 * Describes the serialized reply to a consolidated report request.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.ConsolidatedReport
import kotlinx.serialization.Serializable

/**
 * Because payload defaults to null, a reply that omits it still decodes.
 */
@Serializable
data class ConsolidatedReportResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: ConsolidatedReport? = null
)
