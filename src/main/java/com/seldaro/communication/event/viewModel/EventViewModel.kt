/*
 * Exposes event state to the UI and runs event operations against the network, the local event
 * table and a shared repository. The event list, selection and search query are read straight from
 * the repository held by EventHandler.shared(). retrieve emits stored events and then replaces
 * them with the network payload, while create, update and rsvp store the returned event and merge
 * it into the list through upsertAndEmit. Storage writes and list emissions run in newly launched
 * coroutines, so onResult can fire before allEvents reflects the change. Failures are logged, and
 * retrieve, rsvp and delete also publish a message through error.
 */
package com.seldaro.communication.event.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.event.handler.EventHandler
import com.seldaro.communication.event.network.DeleteEventRequest
import com.seldaro.communication.event.network.EventNetwork
import com.seldaro.communication.event.network.RetrieveEventRequest
import com.seldaro.communication.event.network.RsvpEventRequest
import com.seldaro.communication.event.network.UpdateEventRequest
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.event.model.Event
import com.seldaro.core.feature.event.network.CreateEventRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.event.EventDatabaseTable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class EventViewModel : AppViewModel() {

    private val repository = EventHandler.shared().repository

    /**
     * Last failure message for the UI, where null means no error; createEvent and updateEvent only
     * log failures and leave it untouched.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    val allEvents: StateFlow<ArrayList<Event>>
        get() = repository.allEvents
    val selectedEvent: StateFlow<Event?>
        get() = repository.selectedEvent
    val searchQuery: StateFlow<String>
        get() = repository.searchQuery

    fun clearError() {
        _error.value = null
    }

    fun retrieve() {
        val userId = AuthHandler.shared().userId
        // Without a user id nothing is loaded, not even the local table.
        if (userId.isEmpty()) return
        // The stored load is started before the network call so cached events can show early;
        // whichever emission runs last wins.
        loadFromStorage()
        startLoading()
        scope.launch {
            EventNetwork.shared().retrieve(RetrieveEventRequest(userId = userId)) { response ->
            stopLoading()
            val payload = response?.payload
            // A successful retrieve clears any earlier error, including one set by rsvp or delete.
            if (payload == null) _error.value = "Failed to load events"
            else _error.value = null
            if (payload != null) {
                scope.launch {
                    EventDatabaseTable().insert(payload)
                    // The payload replaces the whole in-memory list rather than merging, so events
                    // absent from the response drop out of allEvents.
                    repository.emitAllEvents(ArrayList(payload))
                }
            } else SeldaroLogger.e("EventViewModel", "retrieve: null response or empty payload")
            }
        }
    }

    fun selectEvent(event: Event) {
        repository.setSelectedEvent(event)
    }

    fun createEvent(
        title: String,
        description: String,
        dateTime: String,
        endDateTime: String,
        location: String,
        meetingType: String,
        meetingLink: String,
        onResult: (Event?) -> Unit,
    ) {
        scope.launch { EventNetwork.shared().create(CreateEventRequest(
        title = title, description = description,
        dateTime = dateTime, endDateTime = endDateTime,
        location = location, meetingType = meetingType, meetingLink = meetingLink,
    )) { response ->
        val payload = response?.payload
        if (payload != null) {
            scope.launch {
                EventDatabaseTable().insert(payload)
                upsertAndEmit(payload)
            }
        } else SeldaroLogger.e("EventViewModel", "createEvent: null response or payload")
        // Called without waiting for the inner launch, so callers receive the payload, or null on
        // failure, possibly before it appears in allEvents.
        onResult(payload)
        } }
    }

    fun updateEvent(
        eventId: String,
        title: String? = null,
        description: String? = null,
        dateTime: String? = null,
        endDateTime: String? = null,
        location: String? = null,
        meetingType: String? = null,
        meetingLink: String? = null,
        onResult: (Event?) -> Unit = {},
    ) {
        scope.launch { EventNetwork.shared().update(UpdateEventRequest(
        eventId = eventId, title = title, description = description,
        dateTime = dateTime, endDateTime = endDateTime,
        location = location, meetingType = meetingType, meetingLink = meetingLink,
    )) { response ->
        val payload = response?.payload
        if (payload != null) {
            scope.launch {
                EventDatabaseTable().insert(payload)
                upsertAndEmit(payload)
            }
            // Selection is set synchronously in the callback, ahead of the launched table insert
            // and list upsert.
            repository.setSelectedEvent(payload)
        } else SeldaroLogger.e("EventViewModel", "updateEvent: null response or payload")
        onResult(payload)
        } }
    }

    fun rsvp(eventId: String, status: String, onResult: (Event?) -> Unit = {}) {
        val userId = AuthHandler.shared().userId
        scope.launch { EventNetwork.shared().rsvp(RsvpEventRequest(
        eventId = eventId, userId = userId, status = status,
    )) { response ->
        val payload = response?.payload
        if (payload != null) {
            scope.launch {
                EventDatabaseTable().insert(payload)
                upsertAndEmit(payload)
            }
            // Keeps an open detail view in step with the RSVP result.
            repository.setSelectedEvent(payload)
        } else {
            SeldaroLogger.e("EventViewModel", "rsvp: null response for eventId=$eventId")
            _error.value = "Failed to update RSVP"
        }
        onResult(payload)
        } }
    }

    fun delete(id: String, onResult: (Boolean) -> Unit = {}) {
        scope.launch { EventNetwork.shared().delete(DeleteEventRequest(eventId = id)) { response ->
        val success = response?.status == 200
        if (success) {
            scope.launch { EventHandler.shared().delete(id) }
        } else {
            SeldaroLogger.e("EventViewModel", "delete: failed for eventId=$id, status=${response?.status}")
            _error.value = "Failed to delete event"
        }
        // Reports the network outcome immediately, before the local delete launched above has run.
        onResult(success)
        } }
    }

    fun updateSearchQuery(query: String) {
        repository.setSearchQuery(query)
    }

    private fun loadFromStorage() {
        scope.launch {
            // Reads the user id again, so it uses whatever user is current when this coroutine
            // runs.
            EventDatabaseTable().retrieve(AuthHandler.shared().userId) { data ->
                scope.launch { repository.emitAllEvents(ArrayList(data)) }
            }
        }
    }

    // Replaces the event with the same id in place, or prepends it when it is not yet listed.
    private suspend fun upsertAndEmit(event: Event) {
        val current = repository.allEvents.value
        // With [A, B] and an updated B, the result is [A, B] with B replaced in its slot; with a
        // new C it becomes [C, A, B].
        val updated = if (current.any { it.id == event.id })
            ArrayList(current.map { if (it.id == event.id) event else it })
        else
            ArrayList(listOf(event) + current)
        repository.emitAllEvents(updated)
    }
}
