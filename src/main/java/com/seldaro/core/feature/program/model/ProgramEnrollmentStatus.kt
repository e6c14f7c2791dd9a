/*
 * Lists the states of a program enrollment, each paired with a string value identical to its name.
 */
package com.seldaro.core.feature.program.model

import kotlinx.serialization.Serializable

// --------------------------------------------------------------
// ENROLLMENTS (User–Program link)
// --------------------------------------------------------------


@Serializable
enum class ProgramEnrollmentStatus(val value: String) {
    /**
     * ProgramEnrollment uses JOINED as its default status.
     */
    JOINED("JOINED"),
    ACTIVE("ACTIVE"),
    COMPLETED("COMPLETED"),
    ABANDONED("ABANDONED")
}
