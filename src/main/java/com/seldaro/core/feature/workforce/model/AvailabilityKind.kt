/*
 * Availability preference string constants; each value equals its name.
 */
package com.seldaro.core.feature.workforce.model

/** Availability preference kinds. */
object AvailabilityKind {
    const val AVAILABLE = "AVAILABLE"
    const val UNAVAILABLE = "UNAVAILABLE"
}
