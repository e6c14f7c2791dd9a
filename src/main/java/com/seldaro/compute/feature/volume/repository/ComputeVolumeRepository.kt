/*
 * Holds observable volume state: the full list, the selected volume, a loading flag and an error
 * message. Each is kept in a private MutableStateFlow and exposed read-only. Code in the module
 * pushes values through the internal emit methods, and clear() resets them all.
 */
package com.seldaro.compute.feature.volume.repository

import com.seldaro.compute.feature.volume.model.ComputeVolume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Repository holding volume list and current volume state. */
class ComputeVolumeRepository {
    private val _allVolumesState = MutableStateFlow<List<ComputeVolume>>(emptyList())
    val allVolumes: StateFlow<List<ComputeVolume>> get() = _allVolumesState
    /**
     * Emitting a list equal to the current one does not notify collectors, because StateFlow skips
     * equal values.
     */
    internal suspend fun emitAllVolumes(value: List<ComputeVolume>) { _allVolumesState.emit(value) }

    private val _currentVolumeState = MutableStateFlow<ComputeVolume?>(null)
    val currentVolume: StateFlow<ComputeVolume?> get() = _currentVolumeState
    internal suspend fun emitCurrentVolume(value: ComputeVolume?) { _currentVolumeState.emit(value) }

    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> get() = _isLoadingState
    internal suspend fun emitIsLoading(value: Boolean) { _isLoadingState.emit(value) }

    private val _errorState = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> get() = _errorState
    internal suspend fun emitError(value: String?) { _errorState.emit(value) }

    /**
     * Assigns the values directly, so unlike the emit methods it needs no coroutine.
     */
    fun clear() {
        _allVolumesState.value = emptyList()
        _currentVolumeState.value = null
        _isLoadingState.value = false
        _errorState.value = null
    }
}
