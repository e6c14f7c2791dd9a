/*
 * Holds a cohort's size and its retention percentages; absent keys decode to defaults.
 */
package com.seldaro.core.feature.analytics.model

import kotlinx.serialization.Serializable

@Serializable
data class CohortRow(
    val cohort: String = "",
    val cohortSize: Int = 0,
    val retentionPercentages: List<Double> = emptyList(),
)
