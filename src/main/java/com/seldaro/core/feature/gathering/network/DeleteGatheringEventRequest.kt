/*
 * Serializable pair of event and gathering IDs, both required non-null strings, so decoding fails
 * if either is absent.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
internal data class DeleteGatheringEventRequest(
    val eventId: String,
    val gatheringId: String,
)
