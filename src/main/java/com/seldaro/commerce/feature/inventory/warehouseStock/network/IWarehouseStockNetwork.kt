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

/**
 * Each call reports its outcome through onResult rather than returning it, so code after the call
 * cannot read the response directly.
 */
interface IWarehouseStockNetwork {
    suspend fun create(
        request: CreateWarehouseStockRequest,
        onResult: (CreateWarehouseStockResponse) -> Unit,
    )

    suspend fun retrieve(
        request: RetrieveWarehouseStockRequest,
        onResult: (RetrieveWarehouseStockResponse) -> Unit,
    )

    suspend fun update(
        request: UpdateWarehouseStockRequest,
        onResult: (UpdateWarehouseStockResponse) -> Unit,
    )

    suspend fun delete(
        request: DeleteWarehouseStockRequest,
        onResult: (DeleteWarehouseStockResponse) -> Unit,
    )

    /**
     * Both list variants deliver the same RetrieveWarehouseStocksResponse type, so one callback
     * can handle a listing by warehouse or by product.
     */
    suspend fun listByWarehouse(
        request: RetrieveWarehouseStocksByWarehouseRequest,
        onResult: (RetrieveWarehouseStocksResponse) -> Unit,
    )

    suspend fun listByProduct(
        request: RetrieveWarehouseStocksByProductRequest,
        onResult: (RetrieveWarehouseStocksResponse) -> Unit,
    )
}
