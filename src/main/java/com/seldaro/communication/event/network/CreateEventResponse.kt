package com.seldaro.communication.event.network

import com.seldaro.core.feature.event.model.Event
import com.seldaro.core.serialization.FlexibleIntSerializer
import kotlinx.serialization.Serializable

/**
 * Reply of create, update, rsvp and delete. Every field has a default, so a body missing any key
 * still decodes; payload is null when absent.
 */
@Serializable
data class CreateEventResponse(
	@Serializable(FlexibleIntSerializer::class) val status: Int = 0,
	val message: String = "",
	val payload: Event? = null,
)
