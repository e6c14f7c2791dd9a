/*
 * Keeps a gathering's live updates in a state flow stored in the saved state under "updates" and
 * exposes it read-only. Loading, broadcasting and deleting go through the shared
 * LiveUpdateNetwork, and each changes the list only in its callback when the server reports
 * success. Changes are emitted from coroutines launched on the inherited scope.
 */
package com.seldaro.core.feature.gathering.viewmodel

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.gathering.model.LiveUpdate
import com.seldaro.core.feature.gathering.network.BroadcastUpdateRequest
import com.seldaro.core.feature.gathering.network.LiveUpdateNetwork
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.state.SeldaroSavedState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

class LiveUpdateViewModel(
    savedState: SeldaroSavedState = SeldaroSavedState.inMemory(),
) : AppViewModel(savedState) {
    private val _updates: MutableStateFlow<List<LiveUpdate>> =
        savedState.asMutableStateFlow(
            key = "updates",
            serializer = ListSerializer(LiveUpdate.serializer()),
            initial = emptyList(),
        )
    val updates: StateFlow<List<LiveUpdate>> = _updates

    override fun performSearch(value: String) {}

    fun loadUpdates(gatheringId: String) {
        startLoading()
        LiveUpdateNetwork.shared().byGathering(gatheringId) { response ->
            stopLoading()
            val payload = response?.payload
            if (payload != null) {
                scope.launch { _updates.emit(payload) }
            } else {
                SeldaroLogger.e("LiveUpdateViewModel", "loadUpdates: null response")
            }
        }
    }

    fun broadcast(
        request: BroadcastUpdateRequest,
        onResult: (LiveUpdate?) -> Unit = {},
    ) {
        LiveUpdateNetwork.shared().broadcast(request) { response ->
            val payload = response?.payload
            if (payload != null) {
                scope.launch {
                    // A broadcast update is put first, so the newest is at the front: [A, B] plus
                    // C gives [C, A, B].
                    val updated = _updates.value.toMutableList().apply { add(0, payload) }
                    _updates.emit(updated)
                }
            }
            // The caller gets null when the broadcast failed, and the list is left as it was.
            onResult(payload)
        }
    }

    fun deleteUpdate(updateId: String) {
        LiveUpdateNetwork.shared().delete(updateId) { success ->
            if (success) {
                scope.launch {
                    // filterNot drops every entry with that id, so [A, B, C] minus B gives [A, C].
                    // An unknown id gives an equal list, and StateFlow does not re-emit equal
                    // values.
                    _updates.emit(_updates.value.filterNot { it.id == updateId })
                }
            }
        }
    }
}
