/*
 * Declares the warehouse stock network contract in two styles. Callback calls take nullable
 * requests and pass a nullable response to onResult, while Async calls take non-null requests and
 * return a Kotlin Result. Stock can be listed per warehouse or per product, and both listings
 * share one response type. Only some operations have an Async form, so callers choosing a style
 * must check which one exists.
 */
package com.seldaro.commerce.feature.inventory.warehouseStock.network

import com.seldaro.core.feature.inventory.warehouseStock.network.CreateWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.CreateWarehouseStockResponse
import com.seldaro.core.feature.inventory.warehouseStock.network.DeleteWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.DeleteWarehouseStockResponse
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStockResponse
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksByProductRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksByWarehouseRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksResponse
import com.seldaro.core.feature.inventory.warehouseStock.network.UpdateWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.UpdateWarehouseStockResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody

interface IWarehouseStockNetwork {
    /**
     * The signature allows a null request, so what a missing request yields is up to the
     * implementation.
     */
    suspend fun create(request: CreateWarehouseStockRequest?, onResult: (CreateWarehouseStockResponse?) -> Unit)

    suspend fun retrieve(
        request: RetrieveWarehouseStockRequest?,
        onResult: (RetrieveWarehouseStockResponse?) -> Unit
    )

    /**
     * update has no Async counterpart, so a Result-style caller must use this callback form.
     */
    suspend fun update(request: UpdateWarehouseStockRequest?, onResult: (UpdateWarehouseStockResponse?) -> Unit)

    suspend fun delete(
        request: DeleteWarehouseStockRequest?,
        onResult: (DeleteWarehouseStockResponse?) -> Unit
    )

    suspend fun listByWarehouse(
        request: RetrieveWarehouseStocksByWarehouseRequest?,
        onResult: (RetrieveWarehouseStocksResponse?) -> Unit,
    )

    /**
     * This has the same response type as listByWarehouse; only the request type decides whether
     * stock is filtered by product or by warehouse.
     */
    suspend fun listByProduct(
        request: RetrieveWarehouseStocksByProductRequest?,
        onResult: (RetrieveWarehouseStocksResponse?) -> Unit,
    )

    /**
     * The Result carries a failure as an exception instead of a null response, so callers branch
     * with onSuccess/onFailure or getOrElse.
     */
    suspend fun createAsync(request: CreateWarehouseStockRequest): Result<CreateWarehouseStockResponse>

    suspend fun deleteAsync(request: DeleteWarehouseStockRequest): Result<DeleteWarehouseStockResponse>

    suspend fun listByProductAsync(
        request: RetrieveWarehouseStocksByProductRequest,
    ): Result<RetrieveWarehouseStocksResponse>

    suspend fun listByWarehouseAsync(request: RetrieveWarehouseStocksByWarehouseRequest): Result<RetrieveWarehouseStocksResponse>

    suspend fun retrieveAsync(request: RetrieveWarehouseStockRequest): Result<RetrieveWarehouseStockResponse>
}
