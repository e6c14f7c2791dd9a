/*
 * Capability level string constants; each value is identical to its name.
 */
package com.seldaro.core.feature.workforce.model

/** Capability proficiency levels. */
object CapabilityLevel {
    const val TRAINEE = "TRAINEE"
    const val STANDARD = "STANDARD"
    const val SENIOR = "SENIOR"
    const val SPECIALIST = "SPECIALIST"
}
