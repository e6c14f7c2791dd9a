/*
 * Gives access to the storage-location repository and filters location lists in memory. Both
 * filters are pure: they return new lists and leave the input untouched.
 */
package com.seldaro.commerce.feature.inventory.location.handler

import com.seldaro.commerce.feature.inventory.location.repository.StorageLocationRepository
import com.seldaro.core.feature.inventory.location.model.StorageLocation
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

/**
 * Handler for StorageLocation feature.
 */
class StorageLocationHandler() : DomainHandler<Any>() {
    
    val repository: StorageLocationRepository = KoinPlatform.getKoin().get()

    companion object {
        // Resolves the handler from the global Koin container, which must already be started.
        fun shared(): StorageLocationHandler {
            return KoinPlatform.getKoin().get<StorageLocationHandler>()
        }
    }

    /**
     * Keeps a location only when it is active and its occupancy is strictly below capacity. With
     * capacity 10, an occupancy of 9 is kept and 10 is dropped.
     */
    fun availableLocations(locations: List<StorageLocation>): List<StorageLocation> {
        return locations.filter { location -> location.isActive && location.currentOccupancy < location.capacity }
    }

    fun locationsByTemperature(locations: List<StorageLocation>, temperature: String): List<StorageLocation> {
        // Uses exact, case-sensitive String equality, so "Frozen" does not match "frozen". An
        // empty input gives an empty result.
        return locations.filter { location -> location.temperature == temperature }
    }
}
