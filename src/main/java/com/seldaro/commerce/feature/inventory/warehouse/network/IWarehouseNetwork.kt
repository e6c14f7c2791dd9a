/*
 * Declares the warehouse network contract, with one suspend call per operation, each taking a
 * typed request and handing its outcome to a callback instead of returning it. Every callback
 * takes a nullable response, so a caller's onResult must handle null as well as a parsed body. The
 * interface holds no state and sets no call order, and when onResult fires is left to the
 * implementation.
 */
package com.seldaro.commerce.feature.inventory.warehouse.network

import com.seldaro.core.feature.inventory.warehouse.network.CreateWarehouseRequest
import com.seldaro.core.feature.inventory.warehouse.network.CreateWarehouseResponse
import com.seldaro.core.feature.inventory.warehouse.network.DeleteWarehouseRequest
import com.seldaro.core.feature.inventory.warehouse.network.DeleteWarehouseResponse
import com.seldaro.core.feature.inventory.warehouse.network.RetrieveWarehouseRequest
import com.seldaro.core.feature.inventory.warehouse.network.RetrieveWarehouseResponse
import com.seldaro.core.feature.inventory.warehouse.network.RetrieveWarehousesRequest
import com.seldaro.core.feature.inventory.warehouse.network.RetrieveWarehousesResponse
import com.seldaro.core.feature.inventory.warehouse.network.UpdateWarehouseRequest
import com.seldaro.core.feature.inventory.warehouse.network.UpdateWarehouseResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

interface IWarehouseNetwork {
    suspend fun create(
        request: CreateWarehouseRequest,
        onResult: (CreateWarehouseResponse?) -> Unit
    )

    suspend fun retrieve(
        request: RetrieveWarehouseRequest,
        onResult: (RetrieveWarehouseResponse?) -> Unit
    )

    suspend fun update(
        request: UpdateWarehouseRequest,
        onResult: (UpdateWarehouseResponse?) -> Unit
    )

    suspend fun delete(
        request: DeleteWarehouseRequest,
        onResult: (DeleteWarehouseResponse?) -> Unit
    )

    /**
     * list takes the plural request type and yields the plural response, unlike retrieve, which
     * uses the singular request and response types.
     */
    suspend fun list(
        request: RetrieveWarehousesRequest,
        onResult: (RetrieveWarehousesResponse?) -> Unit
    )
}
