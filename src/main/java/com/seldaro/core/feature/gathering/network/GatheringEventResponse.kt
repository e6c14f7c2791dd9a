/*
 * Decodes a single gathering-event reply; payload defaults to null, so a reply without it still
 * parses.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.GatheringEvent
import kotlinx.serialization.Serializable

@Serializable
data class GatheringEventResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: GatheringEvent? = null,
)
