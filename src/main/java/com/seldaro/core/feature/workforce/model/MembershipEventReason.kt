/*
 * Reason codes for a membership change, held as strings whose values match their constant names.
 */
package com.seldaro.core.feature.workforce.model

/** Why a membership changed. */
object MembershipEventReason {
    const val VOLUNTARY = "VOLUNTARY"
    const val INVOLUNTARY = "INVOLUNTARY"
    const val END_OF_CONTRACT = "END_OF_CONTRACT"
    const val RESTRUCTURE = "RESTRUCTURE"
    const val CORRECTION = "CORRECTION"
    const val MIGRATION = "MIGRATION"
    const val OTHER = "OTHER"
}
