package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

/**
 * Client → server: changes the role of a member of a gathering.
 * `role`, `capabilitiesDenied` and `scopeEventIds` are optional and left
 * out of the payload while `null`.
 */
@Serializable
data class ChangeRoleRequest(
    val gatheringId: String,
    val userId: String,
    val role: String? = null,
    val capabilitiesDenied: List<String>? = null,
    val scopeEventIds: List<String>? = null,
)
