package com.seldaro.communication.event.network

import com.seldaro.core.feature.event.model.Event
import com.seldaro.core.serialization.FlexibleIntSerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as 0, empty text or no events.
 */
@Serializable
data class RetrieveEventResponse(
	@Serializable(FlexibleIntSerializer::class) val status: Int = 0,
	val message: String = "",
	val payload: List<Event> = emptyList(),
)
