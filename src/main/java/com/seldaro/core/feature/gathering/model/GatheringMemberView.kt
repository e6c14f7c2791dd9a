package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

/**
 * A gathering member as displayed in the members list: the roster row
 * together with the user's display name and avatar.
 *
 * Note: `persona` / `side` / `status` / `role` are typed as raw strings
 * rather than enums, so whatever string came over the wire is kept as is.
 */
@Serializable
data class GatheringMemberView(
    val userId: String = "",
    val displayName: String = "",
    val avatarUrl: String? = null,
    val role: String = "",
    /** Nullable; null when the member has no persona. */
    val persona: String? = null,
    /** Empty when unset. */
    val side: String = "",
    /** RSVP posture. */
    val status: String = "",
    val addedAt: Long = 0L,
    /** True when this roster row matches the calling user. */
    val isSelf: Boolean = false,
    /**
     * Capabilities denied to this member. Empty/null = nothing denied.
     */
    val capabilitiesDenied: List<String>? = null,
    /**
     * The gathering-event ids a scoped invitation covers, or `null` when the
     * invitation is unscoped. The list holds ids only.
     */
    val scopeEventIds: List<String>? = null,
    /**
     * Id of the user who added this roster row, or `null` when there is no
     * inviter.
     */
    val invitedByUserId: String? = null,
    /**
     * Masked phone hint for this member, or `null` when none is available.
     */
    val maskedPhone: String? = null,
)
