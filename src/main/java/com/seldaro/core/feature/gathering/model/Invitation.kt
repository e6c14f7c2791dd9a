/*
 * Holds one gathering invitation: recipient contacts, linked event ids, join code and links, send
 * channels, timestamps, status and role.
 */
package com.seldaro.core.feature.gathering.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each field as optional when
 * decoding.
 */
@Serializable
data class Invitation(
    val gatheringId: String = "",
    val templateId: String = "",
    val recipientName: String = "",
    val recipientPhone: String = "",
    val recipientEmail: String = "",
    val eventIds: List<String> = emptyList(),
    val joinCode: String = "",
    val qrCodeUrl: String = "",
    val shortUrl: String = "",
    val sentVia: List<InviteChannel> = emptyList(),
    val sentAt: Long = 0L,
    val viewedAt: Long = 0L,
    val rsvpAt: Long = 0L,
    val status: InvitationStatus = InvitationStatus.DRAFT,
    val role: InvitationRole = InvitationRole.GUEST,
) : BaseDataClass() {
    /**
     * An empty companion lets extension functions be called as Invitation.name().
     */
    companion object
}
