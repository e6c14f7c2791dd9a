/*
 * Holds the data for a request to invite someone to a role in a gathering, serializable with
 * kotlinx.serialization.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.InviteChannel
import kotlinx.serialization.Serializable

/**
 * Only gatheringId and role must be given; the rest default to null, an empty recipientName or the
 * LINK channel.
 */
@Serializable
data class CreateRoleInvitationRequest(
    val gatheringId: String,
    val role: String,
    val persona: String? = null,
    val side: String? = null,
    val scopeEventIds: List<String>? = null,
    val capabilitiesDenied: List<String>? = null,
    val recipientName: String = "",
    val recipientPhone: String? = null,
    val recipientEmail: String? = null,
    val channel: InviteChannel = InviteChannel.LINK,
    val message: String? = null,
)
