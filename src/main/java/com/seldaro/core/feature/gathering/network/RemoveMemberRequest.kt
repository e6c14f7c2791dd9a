/*
 * Serializable payload pairing a gathering ID with the member's user ID to remove.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class RemoveMemberRequest(val gatheringId: String, val userId: String)
