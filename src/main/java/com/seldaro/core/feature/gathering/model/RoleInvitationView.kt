package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

/**
 * A role invitation's display-safe projection.
 */
@Serializable
data class RoleInvitationView(
    val id: String = "",
    val gatheringId: String = "",
    val role: String = "",
    val persona: String? = null,
    val side: String = "",
    val recipientName: String = "",
    val maskedRecipient: String = "",
    val channel: InviteChannel = InviteChannel.LINK,
    val status: String = "",
    val expiresAt: Long = 0L,
    val invitedByUserId: String = "",
    val createdAt: String = "",
)
