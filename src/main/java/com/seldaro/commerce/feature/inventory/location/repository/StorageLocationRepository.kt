/*
 * Holds storage locations, the selected location and zone locations as state flows for collectors
 * to observe; only code in the same module writes them, through the emit methods, and clear
 * restores each flow to its starting value.
 */
package com.seldaro.commerce.feature.inventory.location.repository

import com.seldaro.core.feature.inventory.location.model.StorageLocation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class StorageLocationRepository  {

    /**
     * Starts as an empty list, so a collector sees an empty list, not a missing value, before the
     * first emit.
     */
    private val _allLocations = MutableStateFlow<List<StorageLocation>>(mutableListOf())
    val allLocations: StateFlow<List<StorageLocation>> = _allLocations

    private val _selectedLocation = MutableStateFlow<StorageLocation?>(null)
    val selectedLocation: StateFlow<StorageLocation?> = _selectedLocation

    private val _zoneLocations = MutableStateFlow<List<StorageLocation>>(mutableListOf())
    val zoneLocations: StateFlow<List<StorageLocation>> = _zoneLocations

    /**
     * Emitting a list equal to the current value notifies no collector, since StateFlow compares
     * values by equality.
     */
    internal suspend fun emitAllLocations(value: List<StorageLocation>) {
        _allLocations.emit(value)
    }

    internal suspend fun emitSelectedLocation(value: StorageLocation?) {
        _selectedLocation.emit(value)
    }

    internal suspend fun emitZoneLocations(value: List<StorageLocation>) {
        _zoneLocations.emit(value)
    }

    fun clear (){
        _allLocations.value = mutableListOf()
        _selectedLocation.value = null
        _zoneLocations.value = mutableListOf()
    }
}
