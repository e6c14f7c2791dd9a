package com.seldaro.commerce.feature.inventory.location.network

import com.seldaro.core.feature.inventory.location.network.CreateStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.CreateStorageLocationResponse
import com.seldaro.core.feature.inventory.location.network.DeleteStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.DeleteStorageLocationResponse
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationResponse
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsByWarehouseRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsByZoneRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsResponse
import com.seldaro.core.feature.inventory.location.network.UpdateStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.UpdateStorageLocationResponse

/**
 * Network protocol for StorageLocation feature.
 */
interface IStorageLocationNetwork {
    /**
     * Every call suspends and delivers its response through onResult rather than returning it.
     */
    suspend fun listByWarehouse(request: RetrieveStorageLocationsByWarehouseRequest, onResult: (RetrieveStorageLocationsResponse) -> Unit)
    /**
     * Listing by zone returns the same response type as listing by warehouse.
     */
    suspend fun listByZone(request: RetrieveStorageLocationsByZoneRequest, onResult: (RetrieveStorageLocationsResponse) -> Unit)
    suspend fun retrieve(request: RetrieveStorageLocationRequest, onResult: (RetrieveStorageLocationResponse) -> Unit)
    /**
     * Create, update and delete each take their own request type and return their own response
     * type.
     */
    suspend fun create(request: CreateStorageLocationRequest, onResult: (CreateStorageLocationResponse) -> Unit)
    suspend fun update(request: UpdateStorageLocationRequest, onResult: (UpdateStorageLocationResponse) -> Unit)
    suspend fun delete(request: DeleteStorageLocationRequest, onResult: (DeleteStorageLocationResponse) -> Unit)
}
