/*
 * Holds a gathering's invitations in a state flow stored in the saved state under "invitations"
 * and exposes it read-only. Each call goes to the shared InvitationNetwork and finishes in its
 * callback. A load replaces the list, a create puts the new invitation first, and a send only
 * reports back. A null response counts as failure.
 */
package com.seldaro.core.feature.gathering.viewmodel

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.gathering.model.Invitation
import com.seldaro.core.feature.gathering.model.InviteChannel
import com.seldaro.core.feature.gathering.network.CreateInvitationRequest
import com.seldaro.core.feature.gathering.network.InvitationNetwork
import com.seldaro.core.feature.gathering.network.SendInvitationRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.state.SeldaroSavedState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

class InvitationViewModel(
    savedState: SeldaroSavedState = SeldaroSavedState.inMemory(),
) : AppViewModel(savedState) {
    /**
     * ListSerializer lets the list be written to and read back from the saved state, and the list
     * starts empty when nothing is stored there.
     */
    private val _invitations: MutableStateFlow<List<Invitation>> =
        savedState.asMutableStateFlow(
            key = "invitations",
            serializer = ListSerializer(Invitation.serializer()),
            initial = emptyList(),
        )
    val invitations: StateFlow<List<Invitation>> = _invitations

    override fun performSearch(value: String) {}

    fun loadInvitations(gatheringId: String) {
        startLoading()
        InvitationNetwork.shared().byGathering(gatheringId) { response ->
            stopLoading()
            val payload = response?.payload
            if (payload != null) {
                // The fetched list replaces the current one outright, with no merging.
                scope.launch { _invitations.emit(payload) }
            } else {
                SeldaroLogger.e("InvitationViewModel", "loadInvitations: null response")
            }
        }
    }

    fun createInvitation(
        request: CreateInvitationRequest,
        onResult: (Invitation?) -> Unit = {},
    ) {
        InvitationNetwork.shared().create(request) { response ->
            val payload = response?.payload
            if (payload != null) {
                scope.launch {
                    // The newest invitation goes first: with [A, B] held and C returned, the list
                    // becomes [C, A, B].
                    val updated = _invitations.value.toMutableList().apply { add(0, payload) }
                    _invitations.emit(updated)
                }
            }
            // onResult gets null on failure, and it may run before the launched emission has
            // updated the list.
            onResult(payload)
        }
    }

    fun sendInvitation(
        invitationId: String,
        channel: InviteChannel,
        onResult: (Boolean) -> Unit = {},
    ) {
        InvitationNetwork.shared().send(SendInvitationRequest(invitationId, channel)) { response ->
            onResult(response != null)
        }
    }
}
