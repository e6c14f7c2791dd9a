/*
 * Serializable response envelope wrapping an optional ratio analysis report.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.RatioAnalysisReport
import kotlinx.serialization.Serializable

/**
 * Payload defaults to null, so JSON without it still decodes.
 */
@Serializable
data class RatioAnalysisResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: RatioAnalysisReport? = null
)
