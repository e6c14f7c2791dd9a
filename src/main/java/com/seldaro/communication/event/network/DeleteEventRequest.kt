/*
 * Serializable network payload naming the event whose deletion is requested.
 */
package com.seldaro.communication.event.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteEventRequest(
	val eventId: String = ""
)
