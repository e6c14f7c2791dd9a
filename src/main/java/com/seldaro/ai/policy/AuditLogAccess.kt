package com.seldaro.ai.policy

/**
 * Whether audit-log viewing is permitted. Tri-state so callers always choose
 * how to render the boundary.
 */
enum class AuditLogAccess {
    Granted,

    Denied,

    /**
     * Kept apart from Denied so callers can show an undetermined state.
     */
    Unknown,
}
