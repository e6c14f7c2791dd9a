/*
 * Runs volume list, create and delete requests through the shared network client and mirrors each
 * outcome into the repository's flows, which this view model re-exposes read-only. Every operation
 * follows one path: start loading, launch a coroutine that raises the repository's loading flag
 * and clears its error, send the request, then in the response callback stop loading and either
 * apply the payload to the volume list and current volume or log and emit an error. Callers learn
 * the result through a Boolean callback.
 */
package com.seldaro.compute.feature.volume.viewModel

import com.seldaro.compute.feature.volume.model.ComputeVolume
import com.seldaro.compute.feature.volume.model.CreateVolumeRequest
import com.seldaro.compute.feature.volume.model.ListVolumesRequest
import com.seldaro.compute.feature.volume.model.VolumeActionRequest
import com.seldaro.compute.feature.volume.network.ComputeVolumeNetwork
import com.seldaro.compute.feature.volume.repository.ComputeVolumeRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class ComputeVolumeViewModel : AppViewModel() {

    /**
     * Resolved from the global Koin container when the view model is constructed, so a
     * ComputeVolumeRepository binding must already be registered.
     */
    val repository: ComputeVolumeRepository =
        KoinPlatform.getKoin().get<ComputeVolumeRepository>()

    /**
     * These getters forward to the repository's flows, so collectors here and of the repository
     * observe the same state.
     */
    val allVolumes: StateFlow<List<ComputeVolume>> get() = repository.allVolumes
    val currentVolume: StateFlow<ComputeVolume?> get() = repository.currentVolume

    val volumeIsLoading: StateFlow<Boolean> get() = repository.isLoading
    val error: StateFlow<String?> get() = repository.error

    fun listVolumes(request: ListVolumesRequest, callBack: (Boolean) -> Unit) {
        startLoading()

        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)

            val network = ComputeVolumeNetwork.shared()
            network.listVolumes(request) { response ->
                stopLoading()
                scope.launch {
                    repository.emitIsLoading(false)
                }

                val payload = response?.payload
                // A null response and a response without a payload both take the failure branch;
                // the response's message is used when present, otherwise the fixed text.
                if (payload != null) {
                    // The callback fires after the launched list update runs, so it sees the new
                    // allVolumes.
                    scope.launch {
                        repository.emitAllVolumes(payload)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(
                        TAG,
                        "listVolumes: null response"
                    )

                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to list volumes")
                    }

                    // Called directly rather than inside the launch, so the caller may be told of
                    // failure before the error value has been emitted.
                    callBack(false)
                }
            }
        }
    }

    fun createVolume(request: CreateVolumeRequest, callBack: (Boolean) -> Unit) {
        startLoading()

        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)

            val network = ComputeVolumeNetwork.shared()
            network.createVolume(request) { response ->
                stopLoading()
                scope.launch {
                    repository.emitIsLoading(false)
                }

                val payload = response?.payload
                if (payload != null) {
                    scope.launch {
                        repository.emitCurrentVolume(payload)

                        // New volumes are shown first in the list
                        val updatedList = repository.allVolumes.value.toMutableList()
                        updatedList.add(0, payload)
                        repository.emitAllVolumes(updatedList)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(
                        TAG,
                        "createVolume: null response"
                    )

                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to create volume")
                    }

                    callBack(false)
                }
            }
        }
    }

    fun deleteVolume(request: VolumeActionRequest, callBack: (Boolean) -> Unit) {
        startLoading()

        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)

            val network = ComputeVolumeNetwork.shared()
            network.deleteVolume(request) { response ->
                stopLoading()
                scope.launch {
                    repository.emitIsLoading(false)
                }

                // Success depends only on the payload being non-null, not on its contents; the let
                // block ends in launch, which returns a non-null Job, so the run branch runs only
                // when the response or its payload is null.
                response?.payload?.let {
                    scope.launch {
                        // Drops every entry whose volumeId matches, e.g. deleting v2 from [v1, v2,
                        // v3] emits [v1, v3]; an id not in the list still re-emits an unchanged
                        // list.
                        val updatedList = repository.allVolumes.value
                            .filterNot { it.volumeId == request.volumeId }
                        repository.emitAllVolumes(updatedList)

                        val current = repository.currentVolume.value
                        // The current volume is cleared only when it is the one deleted, so a
                        // different selected volume survives the delete.
                        if (current?.volumeId == request.volumeId) {
                            repository.emitCurrentVolume(null)
                        }
                        callBack(true)
                    }
                } ?: run {
                    SeldaroLogger.e(
                        TAG,
                        "deleteVolume: null response"
                    )

                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to delete volume")
                    }

                    callBack(false)
                }
            }
        }
    }

    companion object {
        private const val TAG = "ComputeVolumeViewModel"
    }
}
