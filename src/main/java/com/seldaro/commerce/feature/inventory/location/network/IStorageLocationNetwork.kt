/*
 * Declares the network contract for storage locations: listing by warehouse or by zone, retrieving
 * one, creating, updating and deleting. Each operation comes in two forms. The callback form takes
 * a nullable request and passes a nullable response to onResult. The Async form takes a non-null
 * request and returns a kotlin Result that carries either the response or the failure.
 */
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
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody

/**
 * Network protocol for StorageLocation feature.
 */
interface IStorageLocationNetwork {
    /**
     * Shares RetrieveStorageLocationsResponse with listByZone, so callers can handle both list
     * results with the same code.
     */
    suspend fun listByWarehouse(
        request: RetrieveStorageLocationsByWarehouseRequest?,
        onResult: (RetrieveStorageLocationsResponse?) -> Unit
    )
    suspend fun listByZone(
        request: RetrieveStorageLocationsByZoneRequest?,
        onResult: (RetrieveStorageLocationsResponse?) -> Unit
    )
    /**
     * The request parameter is nullable here, so implementations must decide how to handle a
     * missing request.
     */
    suspend fun retrieve(
        request: RetrieveStorageLocationRequest?,
        onResult: (response: RetrieveStorageLocationResponse?) -> Unit
    )
    /**
     * The response reaches onResult as nullable, so callers must check for null before reading it.
     */
    suspend fun create(
        request: CreateStorageLocationRequest?,
        onResult: (response: CreateStorageLocationResponse?) -> Unit
    )
    suspend fun update(
        request: UpdateStorageLocationRequest?,
        onResult: (response: UpdateStorageLocationResponse?) -> Unit
    )
    /**
     * Like the other callback methods, this suspends and also reports through onResult.
     */
    suspend fun delete(
        request: DeleteStorageLocationRequest?,
        onResult: (response: DeleteStorageLocationResponse?) -> Unit
    )

    /**
     * Callers read the outcome with getOrNull, getOrThrow or onFailure, rather than checking the
     * response for null.
     */
    suspend fun createAsync(request: CreateStorageLocationRequest): Result<CreateStorageLocationResponse>

    suspend fun deleteAsync(
        request: DeleteStorageLocationRequest,
    ): Result<DeleteStorageLocationResponse>

    /**
     * Returns the same response type as listByZoneAsync.
     */
    suspend fun listByWarehouseAsync(
        request: RetrieveStorageLocationsByWarehouseRequest,
    ): Result<RetrieveStorageLocationsResponse>

    suspend fun listByZoneAsync(
        request: RetrieveStorageLocationsByZoneRequest
    ): Result<RetrieveStorageLocationsResponse>

    /**
     * The request is non-null here, unlike in the callback form of retrieve.
     */
    suspend fun retrieveAsync(
        request: RetrieveStorageLocationRequest
    ): Result<RetrieveStorageLocationResponse>

    /**
     * A failed update is returned inside the Result, so callers must inspect it to see whether the
     * update succeeded.
     */
    suspend fun updateAsync(
        request: UpdateStorageLocationRequest
    ): Result<UpdateStorageLocationResponse>
}
