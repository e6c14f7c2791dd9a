package com.seldaro.core.feature.gathering.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * A role invitation within a gathering, addressed at a specific recipient.
 * The [tokenHash] holds only the hash of the invite code.
 */
@Serializable
data class GatheringRoleInvitation(
    val gatheringId: String = "",
    val role: String = "PARTICIPANT",
    val persona: String? = null,
    val side: String = "MUTUAL",
    val scopeEventIds: List<String> = emptyList(),
    val capabilitiesDenied: List<String> = emptyList(),

    // Recipient
    val recipientName: String = "",
    val recipientPhone: String = "",
    val recipientPhoneKey: String = "",
    val recipientEmail: String = "",

    /** Hash of the invite code. */
    val tokenHash: String = "",

    val status: String = "PENDING",
    val expiresAt: Long = 0L,

    // Audit
    val invitedByUserId: String = "",
    val acceptedByUserId: String = "",
    val acceptedAt: Long = 0L,
    val revokedByUserId: String = "",

    val channel: InviteChannel = InviteChannel.LINK,

    /** Id of the legacy invitation this was derived from, if any. */
    val legacyInvitationId: String = "",

    val isDeleted: Int = 0
) : BaseDataClass()
