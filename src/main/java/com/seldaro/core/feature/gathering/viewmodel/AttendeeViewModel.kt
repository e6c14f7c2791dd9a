/*
 * Keeps a gathering's attendees and attendee groups in saved-state flows, fills them from network
 * calls and patches them locally after a create, update or delete succeeds. Each network callback
 * checks for a payload or success flag, emits a new list from the coroutine scope on success, then
 * reports to the caller's onResult. Only loadAttendees toggles the loading indicator. RSVP
 * responses change no state here.
 */
package com.seldaro.core.feature.gathering.viewmodel

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.gathering.model.Attendee
import com.seldaro.core.feature.gathering.model.AttendeeGroup
import com.seldaro.core.feature.gathering.network.AttendeeGroupNetwork
import com.seldaro.core.feature.gathering.network.AttendeeNetwork
import com.seldaro.core.feature.gathering.network.CreateAttendeeGroupRequest
import com.seldaro.core.feature.gathering.network.CreateAttendeeRequest
import com.seldaro.core.feature.gathering.network.RSVPNetwork
import com.seldaro.core.feature.gathering.network.RSVPRespondRequest
import com.seldaro.core.feature.gathering.network.UpdateAttendeeRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.state.SeldaroSavedState
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

class AttendeeViewModel(savedState: SeldaroSavedState = SeldaroSavedState.inMemory()) :
    AppViewModel(savedState) {

    /**
     * Stored under the key "attendees" through a list serializer, so the value lives in savedState
     * rather than only in memory; it starts as an empty list.
     */
    private val _attendees = savedState.asMutableStateFlow(
        "attendees", ListSerializer(Attendee.serializer()), emptyList<Attendee>()
    )
    val attendees: StateFlow<List<Attendee>> = _attendees

    private val _attendeeGroups = savedState.asMutableStateFlow(
        "attendeeGroups", ListSerializer(AttendeeGroup.serializer()), emptyList<AttendeeGroup>()
    )
    val attendeeGroups: StateFlow<List<AttendeeGroup>> = _attendeeGroups

    // ════ Attendees ════

    fun loadAttendees(gatheringId: String, onResult: (Boolean) -> Unit = {}) {
        // Paired with stopLoading at the top of the callback, so loading ends whether the response
        // has a payload or not.
        startLoading()
        AttendeeNetwork.shared().byGathering(gatheringId) { response ->
            stopLoading()
            val payload = response?.payload
            if (payload != null) {
                scope.launch {
                    _attendees.emit(payload)
                    // Runs inside the launched block after the emit, so a caller receiving true
                    // can read the new list.
                    onResult(true)
                }
            } else {
                SeldaroLogger.e("AttendeeViewModel", "loadAttendees: null response")
                onResult(false)
            }
        }
    }

    fun addAttendee(request: CreateAttendeeRequest, onResult: (Attendee?) -> Unit = {}) {
        AttendeeNetwork.shared().create(request) { response ->
            val attendee = response?.payload
            if (attendee != null) scope.launch {
                // The new attendee goes to the front: for example, [a, b] becomes [new, a, b].
                _attendees.emit(_attendees.value.toMutableList().also { list -> list.add(0, attendee) })
            }
            // Called outside the launched block, so it is not ordered after the emit.
            onResult(attendee)
        }
    }

    fun updateAttendee(request: UpdateAttendeeRequest, onResult: (Attendee?) -> Unit = {}) {
        AttendeeNetwork.shared().update(request) { response ->
            val attendee = response?.payload
            if (attendee != null) scope.launch {
                // Replaces every entry with a matching id; if none matches, the list keeps its
                // contents.
                _attendees.emit(_attendees.value.map { if (it.id == attendee.id) attendee else it })
            }
            onResult(attendee)
        }
    }

    fun removeAttendee(attendeeId: String, onResult: (Boolean) -> Unit = {}) {
        AttendeeNetwork.shared().delete(attendeeId) { success ->
            if (success) scope.launch {
                // Drops every entry with this id, and leaves the list unchanged if none matches.
                _attendees.emit(_attendees.value.filter { it.id != attendeeId })
            }
            onResult(success)
        }
    }

    // ════ Groups ════

    fun loadGroups(gatheringId: String) {
        AttendeeGroupNetwork.shared().byGathering(gatheringId) { response ->
            val payload = response?.payload
            // Has no result callback, so a null response leaves the groups unchanged and
            // unreported.
            if (payload != null) scope.launch { _attendeeGroups.emit(payload) }
        }
    }

    fun createGroup(request: CreateAttendeeGroupRequest, onResult: (AttendeeGroup?) -> Unit = {}) {
        AttendeeGroupNetwork.shared().create(request) { response ->
            val group = response?.payload
            if (group != null) scope.launch {
                // Groups are appended at the end, unlike new attendees, which go first.
                _attendeeGroups.emit(_attendeeGroups.value.toMutableList().also { it.add(group) })
            }
            onResult(group)
        }
    }

    // ════ RSVP ════

    fun respondRSVP(request: RSVPRespondRequest, onResult: (Boolean) -> Unit = {}) {
        // Reports true for any non-null response, whatever its payload holds.
        RSVPNetwork.shared().respond(request) { response -> onResult(response != null) }
    }

    /**
     * Search does nothing for this view model.
     */
    override fun performSearch(value: String) {}
}
