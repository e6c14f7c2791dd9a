package com.seldaro.core.feature.gathering.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Audit record of a change to a member's role in a gathering.
 */
@Serializable
data class GatheringRoleAudit(
    /** Gathering this change happened on. */
    val gatheringId: String = "",
    /** User who performed the change. */
    val actorUserId: String = "",
    /** Member whose role changed. */
    val targetUserId: String = "",
    /** What happened. */
    val action: String = "",
    /** Role before the change ([GatheringRoleCode]). */
    val fromRole: String = "",
    /** Role after the change ([GatheringRoleCode]). */
    val toRole: String = "",
    /** Invitation linked to the change, if any. */
    val invitationId: String = "",
    /** Optional free-text detail. */
    val detail: String = "",
    /** Timestamp of the change. */
    val at: Long = 0L,
) : BaseDataClass() {
    /**
     * SYSTEM stands in actorUserId when no user made the change. Every field has a default, so a
     * serialized record missing fields still decodes, with empty strings and 0 for time.
     */
    companion object {
        /** Actor value for system-driven changes. */
        const val SYSTEM = "SYSTEM"
    }
}
