/*
 * Serializable payload carrying a join code and attendee details; attendeePhone defaults to empty
 * and roleToken to null when omitted.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class JoinGatheringRequest(
    val joinCode: String,
    val attendeeName: String,
    val attendeePhone: String = "",
    val roleToken: String? = null
)
