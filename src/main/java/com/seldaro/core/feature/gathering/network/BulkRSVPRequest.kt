package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

/**
 * Client → server: submits the RSVP responses for several events of a
 * gathering in a single request.
 */
@Serializable
data class BulkRSVPRequest(val gatheringId: String, val responses: List<SingleEventRSVP>)
