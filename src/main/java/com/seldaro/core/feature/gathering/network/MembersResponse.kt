package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.GatheringMemberView
import com.seldaro.core.feature.gathering.model.RoleInvitationView
import kotlinx.serialization.Serializable

/**
 * Payload of the roles `/members` call: the members and the pending role invitations of one
 * gathering, taken from the same moment.
 */
@Serializable
data class MembersResponse(
    val members: List<GatheringMemberView> = emptyList(),
    val invitations: List<RoleInvitationView> = emptyList(),
)
