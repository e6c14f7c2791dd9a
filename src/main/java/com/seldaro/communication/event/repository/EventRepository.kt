/*
 * Keeps the event list, selected event and search query as StateFlows; consumers observe read-only
 * views while internal setters write them, and reset restores all three.
 */
package com.seldaro.communication.event.repository

import com.seldaro.core.feature.event.model.Event
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class EventRepository: IEventRepository {
	// 🔹 StateFlows
	private val _allEventsState = MutableStateFlow(ArrayList<Event>())
	override val allEvents: StateFlow<ArrayList<Event>> get() = _allEventsState
	internal suspend fun emitAllEvents(value: ArrayList<Event>) {
		_allEventsState.emit(value)
	}
	internal fun removeEvent(eventId: String) {
		// update reruns the lambda if another writer changed the list meanwhile; the filtered copy
		// is a new ArrayList, and an unknown id leaves its contents unchanged.
		_allEventsState.update { events ->
			ArrayList(events.filterNot { it.id == eventId })
		}
	}

	private val _selectedEventState = MutableStateFlow<Event?>(null)
	override val selectedEvent: StateFlow<Event?> get() = _selectedEventState
	internal fun setSelectedEvent(value: Event?) {
		_selectedEventState.value = value
	}

	private val _searchQueryState = MutableStateFlow("")
	override val searchQuery: StateFlow<String> get() = _searchQueryState
	internal fun setSearchQuery(value: String) {
		_searchQueryState.value = value
	}

	// 🔸 Reset method
	override fun reset() {
		_allEventsState.value = ArrayList()
		_selectedEventState.value = null
		_searchQueryState.value = ""
	}
}
