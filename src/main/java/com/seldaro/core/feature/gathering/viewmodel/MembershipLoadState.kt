package com.seldaro.core.feature.gathering.viewmodel

import kotlinx.serialization.Serializable

// ─── State Machine ────────────────────────────────────────────────────────────

@Serializable
enum class MembershipLoadState {
    /** Initial — no load attempted. */
    Idle,
    /** Load in progress. */
    Loading,
    /** Membership data is loaded. */
    Loaded,
    /** User is not a member. */
    NotMember,
    /** Running offline. */
    Offline
}
