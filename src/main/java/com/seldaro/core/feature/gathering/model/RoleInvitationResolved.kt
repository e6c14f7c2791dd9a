package com.seldaro.core.feature.gathering.model

import com.seldaro.core.feature.gathering.network.WeddingPreview
import kotlinx.serialization.Serializable

/**
 * Resolved view of a role invitation, joined with the wedding preview.
 */
@Serializable
data class RoleInvitationResolved(
    val preview: WeddingPreview = WeddingPreview(),
    val role: String = "",
    val persona: String? = null,
    val side: String = "",
    val invitedByName: String = "",
    val recipientMasked: String = "",
    val boundToYou: Boolean = true,
    val expiresAt: Long = 0L,
)
