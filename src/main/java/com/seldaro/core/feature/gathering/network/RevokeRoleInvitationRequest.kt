package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

/** Revoke a role invitation. */
@Serializable
data class RevokeRoleInvitationRequest(
    val gatheringId: String,
    val invitationId: String,
)
