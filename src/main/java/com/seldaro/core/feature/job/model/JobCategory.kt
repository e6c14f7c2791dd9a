/*
 * Serializable enum of job categories, where each value string matches its constant's name
 * exactly.
 */
package com.seldaro.core.feature.job.model

import kotlinx.serialization.Serializable

@Serializable
enum class JobCategory(val value: String) {
    FULL_TIME(value = "FULL_TIME"),
    PART_TIME(value = "PART_TIME"),
    ONE_TIME(value = "ONE_TIME"),
    DAILY_WAGES(value = "DAILY_WAGES")
}
