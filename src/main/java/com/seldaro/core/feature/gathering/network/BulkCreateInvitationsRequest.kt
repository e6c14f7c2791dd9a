/*
 * Serializable payload pairing one gathering id with a list of invitation creation requests.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class BulkCreateInvitationsRequest(
    val gatheringId: String,
    val invitations: List<CreateInvitationRequest>
)
