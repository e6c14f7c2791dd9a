/*
 * Serializable request to invite a co-organizer to a gathering; only gatheringId has no default,
 * contact fields default empty and channel defaults to LINK.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.InviteChannel
import kotlinx.serialization.Serializable

@Serializable
data class InviteCoOrganizerRequest(
    val gatheringId: String,
    val recipientName: String = "",
    val recipientPhone: String = "",
    val recipientEmail: String = "",
    val channel: InviteChannel = InviteChannel.LINK
)
