/*
 * Serializable enum of salary periods, with value strings matching the constant names.
 */
package com.seldaro.core.feature.job.model

import kotlinx.serialization.Serializable

@Serializable
enum class SalaryType(val value: String) {
    ANNUAL(value = "ANNUAL"),
    DAILY(value = "DAILY")
}
