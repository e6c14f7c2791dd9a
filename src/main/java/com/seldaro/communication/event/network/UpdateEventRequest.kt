package com.seldaro.communication.event.network

import kotlinx.serialization.Serializable

/**
 * Only eventId is required; a null field is left unchanged by the server.
 */
@Serializable
data class UpdateEventRequest(
	val eventId: String,
	val title: String? = null,
	val description: String? = null,
	val dateTime: String? = null,
	val endDateTime: String? = null,
	val location: String? = null,
	val meetingType: String? = null,
	val meetingLink: String? = null,
)
