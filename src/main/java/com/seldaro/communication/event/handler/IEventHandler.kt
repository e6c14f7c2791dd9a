/*
 * Contract for deleting an event by id from a suspending context.
 */
package com.seldaro.communication.event.handler

interface IEventHandler {
	suspend fun delete(eventId: String)
}
