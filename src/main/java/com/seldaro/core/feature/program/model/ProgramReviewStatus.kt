/*
 * Serializable review outcome with three states, each carrying a value string identical to its
 * constant name.
 */
package com.seldaro.core.feature.program.model

import kotlinx.serialization.Serializable

@Serializable
enum class ProgramReviewStatus(val value: String) {
    PENDING("PENDING"),
    ACCEPTED("ACCEPTED"),
    REJECTED("REJECTED")
}
