/*
 * Removes an event locally: the handler resolves the event repository from SeldaroKoin and drops
 * the matching id from its list, with no network request.
 */
package com.seldaro.communication.event.handler

import com.seldaro.communication.event.repository.EventRepository
import com.seldaro.core.di.SeldaroKoin

class EventHandler: IEventHandler {
	val repository: EventRepository = SeldaroKoin.get()

	companion object {
		fun shared(): EventHandler {
			return SeldaroKoin.get()
		}
	}


	// ────────────────────────────────────────────────
	// 🗑️ Delete Event
	// ────────────────────────────────────────────────
	override suspend fun delete(eventId: String) {
		repository.removeEvent(eventId)
	}
}
