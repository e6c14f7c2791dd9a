/*
 * Serializable issued-invitation result; every field has a default, so absent JSON keys decode
 * without error.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.RoleInvitationView
import kotlinx.serialization.Serializable

@Serializable
data class RoleInvitationIssued(
    val invitation: RoleInvitationView = RoleInvitationView(),
    val link: String = "",
    val shareText: String = ""
)
