/*
 * Holds the string names of role audit actions as compile-time constants, grouped into role,
 * invite, ownership-transfer and host-payout actions, plus one list that collects all of them for
 * callers that need every name at once.
 */
package com.seldaro.core.feature.gathering.model

/**
 * Name constants for role audit actions; [ALL] lists every one of them.
 */
object RoleAuditAction {
    /**
     * Each value spells its own constant name exactly.
     */
    const val ROLE_GRANTED = "ROLE_GRANTED"
    const val ROLE_CHANGED = "ROLE_CHANGED"
    const val ROLE_REVOKED = "ROLE_REVOKED"
    const val MEMBER_LEFT = "MEMBER_LEFT"
    const val PERSONA_CHANGED = "PERSONA_CHANGED"
    const val DENIED_OVERRIDE_SET = "DENIED_OVERRIDE_SET"

    // Invite lifecycle actions.
    const val INVITE_CREATED = "INVITE_CREATED"
    const val INVITE_ACCEPTED = "INVITE_ACCEPTED"
    const val INVITE_REVOKED = "INVITE_REVOKED"
    const val INVITE_EXPIRED = "INVITE_EXPIRED"

    // Ownership-transfer actions.
    const val OWNERSHIP_TRANSFERRED = "OWNERSHIP_TRANSFERRED"
    /**
     * Step-up results are grouped here with the ownership-transfer actions.
     */
    const val STEP_UP_PASSED = "STEP_UP_PASSED"
    const val STEP_UP_FAILED = "STEP_UP_FAILED"

    // Host-payout actions.
    const val WITHDRAWAL_REQUESTED = "WITHDRAWAL_REQUESTED"
    const val PAYOUT_ACCOUNT_ADDED = "PAYOUT_ACCOUNT_ADDED"

    /**
     * Lists all 15 constants in declaration order; a new constant is missing from this list unless
     * it is also added here by hand.
     */
    val ALL = listOf(
        ROLE_GRANTED,
        ROLE_CHANGED,
        ROLE_REVOKED,
        MEMBER_LEFT,
        PERSONA_CHANGED,
        DENIED_OVERRIDE_SET,
        INVITE_CREATED,
        INVITE_ACCEPTED,
        INVITE_REVOKED,
        INVITE_EXPIRED,
        OWNERSHIP_TRANSFERRED,
        STEP_UP_PASSED,
        STEP_UP_FAILED,
        WITHDRAWAL_REQUESTED,
        PAYOUT_ACCOUNT_ADDED,
    )
}
