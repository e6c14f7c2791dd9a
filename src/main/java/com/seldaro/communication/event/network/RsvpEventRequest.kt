package com.seldaro.communication.event.network

import kotlinx.serialization.Serializable

/**
 * status holds an RsvpStatus value (YES, MAYBE, NO).
 */
@Serializable
data class RsvpEventRequest(
	val eventId: String = "",
	val userId: String = "",
	val status: String = "",
)
