package com.seldaro.core.feature.gathering.viewmodel

// ─── Exceptions ───────────────────────────────────────────────────────────────

/**
 * Signals that step-up authentication is required before an action can proceed.
 *
 * @property scope The `{action}:{scopeId}` string identifying which
 *                 scope requires re-authentication.
 */
class StepUpRequiredException(
    val scope: String
) : Exception("Step-up required for $scope") {
    /** Action portion of [scope]. */
    val action: String get() = scope.substringBefore(':')

    /** ScopeId portion of [scope], e.g. the gathering ID. */
    val gatheringId: String get() = scope.substringAfter(':', "")
}
