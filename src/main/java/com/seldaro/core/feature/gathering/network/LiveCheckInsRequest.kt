/*
 * Serializable request body carrying a gathering id, an event id and an integer limit.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class LiveCheckInsRequest(
    val gatheringId: String,
    val eventId: String,
    val limit: Int
)
