package com.seldaro.core.feature.cohort.network

import kotlinx.serialization.Serializable

/** Matches /api/admin/cohort/summary?cohort={cohort} response. */
@Serializable
data class CohortSummary(
    val cohort: String = "",
    val total: Int = 0,
    val last24h: Int = 0,
    val last7d: Int = 0,
    val last30d: Int = 0,
    val retentionDay7: Double = 0.0,
    val retentionDay30: Double = 0.0
)
