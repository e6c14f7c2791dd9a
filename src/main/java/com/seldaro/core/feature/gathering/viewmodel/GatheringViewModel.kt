/*
 * Holds the current user's organizing and attending gathering lists, the focused gathering with
 * the user's membership in it, and that gathering's stats, each as a state flow from saved state.
 * Operations call the injected GatheringNetwork or the shared one, and their callbacks write
 * results through scope.launch before calling onResult. membershipFor keeps only a membership that
 * matches the gathering a response is about, so the selected gathering and selected membership
 * stay paired. clearSelection and onLoggedOut reset state synchronously by assigning values
 * directly.
 */
package com.seldaro.core.feature.gathering.viewmodel

import kotlinx.serialization.builtins.nullable

import com.seldaro.core.feature.gathering.model.MyMembership
import com.seldaro.core.feature.gathering.network.GatheringResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.gathering.model.Gathering
import com.seldaro.core.feature.gathering.model.GatheringStats
import com.seldaro.core.feature.gathering.network.CreateGatheringRequest
import com.seldaro.core.feature.gathering.network.GatheringNetwork
import com.seldaro.core.feature.gathering.network.JoinGatheringRequest
import com.seldaro.core.feature.gathering.network.UpdateGatheringRequest
import com.seldaro.core.state.SeldaroSavedState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

/**
 * Returns the response's membership when its gatheringId is blank or equals gatheringId, and null
 * when myMembership is null. For example, a membership for "g2" on a response for "g1" is logged
 * and dropped, while a membership with a blank gatheringId is kept.
 */
fun GatheringResponse.membershipFor(gatheringId: String): MyMembership? =
    myMembership?.let { p ->
        if (p.gatheringId.isBlank() || p.gatheringId == gatheringId) {
            p
        } else {
            SeldaroLogger.e("GatheringViewModel", "myMembership for '${p.gatheringId}' arrived on a response for '$gatheringId'")
            null   // drop membership belonging to another gathering
        }
    }

/**
 * Owns the organiser's and attendee's gathering lists, the single gathering
 * the current screen is focused on, and the stats for that gathering.
 */
class GatheringViewModel(
    savedState: SeldaroSavedState = SeldaroSavedState.inMemory(),
) : AppViewModel(savedState) {

    private val _organizingGatherings = savedState.asMutableStateFlow("organizingGatherings", ListSerializer(Gathering.serializer()), emptyList<Gathering>())
    val organizingGatherings: StateFlow<List<Gathering>> = _organizingGatherings

    private val _attendingGatherings = savedState.asMutableStateFlow("attendingGatherings", ListSerializer(Gathering.serializer()), emptyList<Gathering>())
    val attendingGatherings: StateFlow<List<Gathering>> = _attendingGatherings

    private val _selectedGathering = savedState.asMutableStateFlowNullable("selectedGathering", Gathering.serializer().nullable, null)
    val selectedGathering: StateFlow<Gathering?> = _selectedGathering

    /**
     * Written only by loadStats and cleared by clearSelection.
     */
    private val _gatheringStats = savedState.asMutableStateFlowNullable("gatheringStats", GatheringStats.serializer().nullable, null)
    val gatheringStats: StateFlow<GatheringStats?> = _gatheringStats

    /** The current user's membership for [selectedGathering], if they are a participant. */
    private val _selectedMembership = savedState.asMutableStateFlowNullable("selectedMembership", MyMembership.serializer().nullable, null)
    val selectedMembership: StateFlow<MyMembership?> = _selectedMembership

    /**
     * Set only by the secondary constructor; with the primary constructor it stays null, so
     * network falls back to the shared instance.
     */
    private var injectedNetwork: GatheringNetwork? = null

    constructor(
        savedState: SeldaroSavedState,
        network: GatheringNetwork,
    ) : this(savedState) {
        injectedNetwork = network
    }

    /**
     * Resolved on every access, not captured once.
     */
    private val network: GatheringNetwork
        get() = injectedNetwork ?: GatheringNetwork.shared()

    // ====== Organizing ======

    fun loadOrganizingGatherings() {
        startLoading()
        // On a null response the list keeps its old value and the failure is only logged.
        network.myOrganizing { response ->
            stopLoading()
            response?.payload?.let { list ->
                scope.launch { _organizingGatherings.emit(list) }
            } ?: SeldaroLogger.e("GatheringViewModel", "loadOrganizingGatherings: null response")
        }
    }

    // ====== Attending ======

    fun loadAttendingGatherings() {
        startLoading()
        network.myAttending { response ->
            stopLoading()
            response?.payload?.let { list ->
                scope.launch { _attendingGatherings.emit(list) }
            } ?: SeldaroLogger.e("GatheringViewModel", "loadAttendingGatherings: null response")
        }
    }

    fun loadAllGatherings() {
        // Fan out both list fetches; clear the loading indicator only once both
        // have returned, whichever order they land in.
        startLoading()
        // Both callbacks capture these flags. Each callback sets its own flag and then checks
        // both, so the single startLoading is matched by one stopLoading after the second
        // callback. For example, if attending returns first, the check fails; when organizing
        // returns, both flags are true and loading stops. A failed fetch still counts as done.
        var organizingDone = false
        var attendingDone = false
        fun checkDone() {
            if (organizingDone && attendingDone) stopLoading()
        }

        network.myOrganizing { response ->
            response?.payload?.let { list ->
                scope.launch { _organizingGatherings.emit(list) }
            } ?: SeldaroLogger.e("GatheringViewModel", "loadAllGatherings: organizing null response")

            organizingDone = true
            checkDone()
        }

        network.myAttending { response ->
            response?.payload?.let { list ->
                scope.launch { _attendingGatherings.emit(list) }
            } ?: SeldaroLogger.e("GatheringViewModel", "loadAllGatherings: attending null response")

            attendingDone = true
            checkDone()
        }
    }

    // ====== Create / Update / Delete / Join ======

    fun createGathering(
        title: String,
        category: String,
        startDate: Long,
        endDate: Long,
        onResult: (Gathering?) -> Unit = {},
    ) {
        // Only the title is trimmed; category and dates are passed through as given.
        val request = CreateGatheringRequest(
            title = title.trim(),
            category = category,
            startDate = startDate,
            endDate = endDate,
        )
        network.create(request) { response ->
            response?.payload?.let { gathering ->
                scope.launch {
                    val updated = _organizingGatherings.value.toMutableList()
                    // Inserted at index 0, so the new gathering appears first.
                    updated.add(0, gathering)
                    _organizingGatherings.emit(updated)
                }
            } ?: SeldaroLogger.e("GatheringViewModel", "createGathering: null response")
            // Called with the payload or with null, even on failure.
            onResult(response?.payload)
        }
    }

    fun updateGathering(request: UpdateGatheringRequest, onResult: (Gathering?) -> Unit = {}) {
        network.update(request) { response ->
            response?.payload?.let { gathering ->
                scope.launch {
                    // Read before the emit so the new gathering can be compared with the one
                    // selected before.
                    val previousId = _selectedGathering.value?.id
                    _selectedGathering.emit(gathering)
                    // If the response carries no membership, the old membership is kept only when
                    // the same gathering is still selected. For example, updating g1 while g1 is
                    // selected keeps g1's membership, but if g2 was selected the membership is
                    // cleared.
                    val membership = response.membershipFor(gathering.id)
                    if (membership != null) {
                        _selectedMembership.emit(membership)
                    } else if (previousId != gathering.id) {
                        // A different gathering was selected before; its membership no longer applies.
                        _selectedMembership.emit(null)
                    }
                    // Only the organizing list is patched; the attending list is not touched.
                    _organizingGatherings.emit(
                        _organizingGatherings.value.map { if (it.id == gathering.id) gathering else it }
                    )
                }
            }
            onResult(response?.payload)
        }
    }

    fun selectGathering(gatheringId: String) {
        startLoading()
        network.retrieve(gatheringId) { response ->
            stopLoading()
            scope.launch {
                // A null response clears the selection, unlike loadGathering, which leaves it
                // unchanged on failure.
                _selectedGathering.emit(response?.payload)
                // Matches against the requested id, not the id of the returned payload.
                _selectedMembership.emit(response?.let { it.membershipFor(gatheringId) })
            }
        }
    }

    fun joinGathering(
        joinCode: String,
        attendeeName: String,
        attendeePhone: String = "",
        onResult: (Gathering?) -> Unit = {},
    ) {
        val request = JoinGatheringRequest(
            joinCode = joinCode,
            attendeeName = attendeeName,
            attendeePhone = attendeePhone,
        )
        network.join(request) { response ->
            response?.payload?.let { gathering ->
                scope.launch {
                    _selectedGathering.emit(gathering)
                    _selectedMembership.emit(response.membershipFor(gathering.id))
                }
                // Newly joined gathering should appear in the attending list.
                loadAllGatherings()
            }
            onResult(response?.payload)
        }
    }

    fun loadGathering(gatheringId: String) {
        startLoading()
        network.retrieve(gatheringId) { response ->
            stopLoading()
            response?.payload?.let { gathering ->
                scope.launch {
                    _selectedGathering.emit(gathering)
                    _selectedMembership.emit(response.membershipFor(gatheringId))
                }
            }
        }
    }

    // ====== Stats ======

    fun loadStats(gatheringId: String) {
        network.stats(gatheringId) { response ->
            scope.launch { _gatheringStats.emit(response?.payload) }
        }
    }

    // ====== Delete ======

    fun deleteGathering(gatheringId: String, onResult: (Boolean) -> Unit = {}) {
        network.delete(gatheringId) { success ->
            if (success) {
                scope.launch {
                    _organizingGatherings.emit(_organizingGatherings.value.filter { it.id != gatheringId })
                    // The selection and membership are cleared only when the deleted gathering is
                    // the selected one.
                    if (_selectedGathering.value?.id == gatheringId) {
                        _selectedGathering.emit(null)
                        _selectedMembership.emit(null)
                    }
                }
            }
            onResult(success)
        }
    }

    // ====== Selection ======

    fun clearSelection() {
        // Direct assignment takes effect immediately instead of waiting for a launched emit.
        _selectedGathering.value = null
        _gatheringStats.value = null
        _selectedMembership.value = null
    }

    // ====== Logout ======

    fun onLoggedOut() {
        _organizingGatherings.value = emptyList()
        _attendingGatherings.value = emptyList()
        // Resets the selection, stats and membership along with the two lists.
        clearSelection()
    }

    override fun performSearch(value: String) {}
}
