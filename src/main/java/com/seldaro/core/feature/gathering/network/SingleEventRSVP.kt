/*
 * Serializable pair of one event id and its RSVP status.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.RSVPStatus
import kotlinx.serialization.Serializable

@Serializable
data class SingleEventRSVP(
    val eventId: String,
    val status: RSVPStatus,
)
