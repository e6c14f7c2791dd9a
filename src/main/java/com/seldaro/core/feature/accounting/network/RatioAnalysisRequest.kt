/*
 * Serializable ratio-analysis request: business id required; period, dates and ratio names default
 * to empty.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class RatioAnalysisRequest(
    val businessId: String,
    val fiscalPeriodId: String = "",
    val fromDate: String = "",
    val toDate: String = "",
    val ratios: List<String> = emptyList()
)
