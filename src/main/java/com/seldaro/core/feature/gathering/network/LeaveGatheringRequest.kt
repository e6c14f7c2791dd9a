/*
 * Serializable body holding only the gathering id for a leave request.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class LeaveGatheringRequest(
    val gatheringId: String
)
