/*
 * Serializable payload for a gathering ID and event IDs, whose order survives encoding as a JSON
 * array.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class ReorderEventsRequest(
    val gatheringId: String,
    val eventIds: List<String>,
)
