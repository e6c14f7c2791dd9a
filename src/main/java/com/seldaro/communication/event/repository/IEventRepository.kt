/*
 * Read-only view of event state: three observable flows plus reset, with no setters exposed.
 */
package com.seldaro.communication.event.repository

import com.seldaro.core.feature.event.model.Event
import kotlinx.coroutines.flow.StateFlow

interface IEventRepository {
	val allEvents: StateFlow<ArrayList<Event>>
	val selectedEvent: StateFlow<Event?>
	val searchQuery: StateFlow<String>
	fun reset()
}
