package com.seldaro.core.feature.workforce.model

/** The engagement type of a membership. */
object EngagementType {
    /**
     * Each value's text equals its constant's name, in upper case.
     */
    const val EMPLOYEE = "EMPLOYEE"
    const val CONTRACTOR = "CONTRACTOR"
    const val PARTNER = "PARTNER"
    const val INTERN = "INTERN"
    const val VOLUNTEER = "VOLUNTEER"
    const val TEMP = "TEMP"
}
