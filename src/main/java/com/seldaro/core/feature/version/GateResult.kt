package com.seldaro.core.feature.version

/**
 * Result of a version gate check.
 */
sealed class GateResult {

    /** App version is current enough — proceed normally. */
    data object Allowed : GateResult()

    /** An update is available but not required — the user may continue. */
    data object UpdateRecommended : GateResult()

    /** The current version is below the minimum — the app must be blocked until updated. */
    data object UpdateRequired : GateResult()
}
