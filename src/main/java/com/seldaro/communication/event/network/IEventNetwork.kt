/*
 * Declares suspending event calls for RSVP, create, retrieve, update and delete. Results come back
 * through the onResult callback as a nullable response instead of a return value.
 */
package com.seldaro.communication.event.network

import com.seldaro.core.feature.event.network.CreateEventRequest

interface IEventNetwork {
	suspend fun rsvp(request: RsvpEventRequest, onResult: (CreateEventResponse?) -> Unit)
	suspend fun create(request: CreateEventRequest, onResult: (CreateEventResponse?) -> Unit)
	suspend fun retrieve(request: RetrieveEventRequest, onResult: (RetrieveEventResponse?) -> Unit)
	suspend fun update(request: UpdateEventRequest, onResult: (CreateEventResponse?) -> Unit)
	suspend fun delete(request: DeleteEventRequest, onResult: (CreateEventResponse?) -> Unit)
}
