/*
 * Decodes a gathering-event list reply; each field has a default, so absent keys yield empty
 * values.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.GatheringEvent
import kotlinx.serialization.Serializable

@Serializable
data class GatheringEventListResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<GatheringEvent> = emptyList(),
)
