/*
 * Serializable body carrying only the gathering id whose role invitations are requested.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class ListRoleInvitationsRequest(
    val gatheringId: String
)
