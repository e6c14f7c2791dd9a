/*
 * Serializable payload pairing an invitation id with the InviteChannel it should be sent through.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.InviteChannel
import kotlinx.serialization.Serializable

@Serializable
data class SendInvitationRequest(
    val invitationId: String,
    val channel: InviteChannel
)
