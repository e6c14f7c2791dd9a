/*
 * Keeps one gathering's event list and a selected event in state flows built from saved state, and
 * keeps them in step with the results of event network calls. Each network callback writes its
 * change through a coroutine launched on scope, then reports the outcome to the caller's onResult.
 * Create appends the new event and re-sorts the list by schedule order, update replaces the
 * matching event by id and also makes it the selected event, and delete filters it out by id. In
 * this class, only loadEvents toggles the loading indicator.
 */
package com.seldaro.core.feature.gathering.viewmodel

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.gathering.model.GATHERING_EVENT_SCHEDULE_ORDER
import com.seldaro.core.feature.gathering.model.GatheringEvent
import com.seldaro.core.feature.gathering.network.CreateGatheringEventRequest
import com.seldaro.core.feature.gathering.network.GatheringEventNetwork
import com.seldaro.core.feature.gathering.network.UpdateGatheringEventRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.state.SeldaroSavedState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable

class GatheringEventViewModel(
    savedState: SeldaroSavedState = SeldaroSavedState.inMemory(),
) : AppViewModel(savedState) {

    /**
     * Stored under the key "events" and starting empty; it is written only through emit inside
     * scope.launch, and callers read the read-only events view.
     */
    private val _events = savedState.asMutableStateFlow(
        key = "events",
        serializer = ListSerializer(GatheringEvent.serializer()),
        initial = emptyList()
    )
    val events: StateFlow<List<GatheringEvent>> = _events

    /**
     * Null means no event is selected; updateEvent and selectEvent are its only writers.
     */
    private val _selectedEvent = savedState.asMutableStateFlowNullable(
        key = "selectedEvent",
        serializer = GatheringEvent.serializer().nullable,
        initial = null
    )
    val selectedEvent: StateFlow<GatheringEvent?> = _selectedEvent

    fun loadEvents(gatheringId: String, onResult: (Boolean) -> Unit = {}) {
        startLoading()
        GatheringEventNetwork.shared().byGathering(gatheringId) { response ->
            stopLoading()
            // A null response and a null payload both count as failure and leave the list as it
            // was; an empty payload counts as success and clears the shown events.
            val list = response?.payload
            if (list != null) {
                scope.launch { _events.emit(list) }
                onResult(true)
            } else {
                SeldaroLogger.e("GatheringEventViewModel", "loadEvents: null response")
                onResult(false)
            }
        }
    }

    fun createEvent(request: CreateGatheringEventRequest, onResult: (GatheringEvent?) -> Unit = {}) {
        GatheringEventNetwork.shared().create(request) { response ->
            val event = response?.payload
            if (event != null) {
                scope.launch {
                    // Copies the current list, appends the event, then sorts with
                    // GATHERING_EVENT_SCHEDULE_ORDER, so the new event takes its schedule position
                    // instead of staying at the end.
                    val updated = _events.value.toMutableList()
                    updated.add(event)
                    updated.sortWith(GATHERING_EVENT_SCHEDULE_ORDER)
                    _events.emit(updated)
                }
            }
            // Called with the event or with null, whether or not the list was changed.
            onResult(event)
        }
    }

    fun updateEvent(request: UpdateGatheringEventRequest, onResult: (GatheringEvent?) -> Unit = {}) {
        GatheringEventNetwork.shared().update(request) { response ->
            val updated = response?.payload
            if (updated != null) {
                scope.launch {
                    _selectedEvent.emit(updated)
                    // Replacing by id keeps the list order; if no event has that id, the list is
                    // emitted unchanged and the updated event is not added.
                    _events.emit(_events.value.map { e -> if (e.id == updated.id) updated else e })
                }
            }
            onResult(updated)
        }
    }

    fun deleteEvent(eventId: String, gatheringId: String, onResult: (Boolean) -> Unit = {}) {
        GatheringEventNetwork.shared().delete(eventId, gatheringId) { success ->
            if (success) {
                // Removes every event with this id; gatheringId is used only by the network call.
                scope.launch { _events.emit(_events.value.filter { it.id != eventId }) }
            }
            onResult(success)
        }
    }

    fun selectEvent(event: GatheringEvent) {
        scope.launch { _selectedEvent.emit(event) }
    }

    override fun performSearch(value: String) {}
}
