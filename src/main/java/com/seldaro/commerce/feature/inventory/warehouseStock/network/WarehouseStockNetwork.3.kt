package com.seldaro.commerce.feature.inventory.warehouseStock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksByProductRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksByWarehouseRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

/**
 * Each call posts the request as JSON and reports through onResult; every failure that is not
 * cancellation yields null instead of throwing.
 */
class WarehouseStockNetwork : BaseNetwork(), IWarehouseStockNetwork {

    override suspend fun listByWarehouse(
        request: RetrieveWarehouseStocksByWarehouseRequest?,
        onResult: (RetrieveWarehouseStocksResponse?) -> Unit,
    ) {
        // The endpoint is resolved outside the try, so a failure here reaches the caller instead
        // of producing onResult(null).
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "list-by-warehouse")
        try {
            val source = "WarehouseStockNetwork"
            // A new key is made on every call, so two calls with equal requests never share a key.
            val idempotencyKey = IdempotencyKey.fresh()
            val httpResponse = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = httpResponse.bodyAsText()
            // A blank body returns null before the status is checked, so a failed status with an
            // empty body is logged as a missing payload.
            if (payload.isNullOrBlank()) {
                SeldaroLogger.e(source, "listByWarehouse: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(source, "listByWarehouse: success")
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(source, "listByWarehouse: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }
            val decoder = getDecoder()
            // The nullable serializer makes a literal JSON null body decode to null instead of
            // throwing.
            val result = decoder.decodeFromString(
                RetrieveWarehouseStocksResponse.serializer().nullable,
                payload
            )
            onResult(result)
        } catch (ex: Throwable) {
            // Coroutine cancellation must propagate to the caller.
            if (ex is CancellationException) throw ex
            SeldaroLogger.e("WarehouseStockNetwork", "listByWarehouse failed: ${ex.message}", ex)
            onResult(null)
        }
    }

    override suspend fun listByProduct(
        request: RetrieveWarehouseStocksByProductRequest?,
        onResult: (RetrieveWarehouseStocksResponse?) -> Unit,
    ) {
        // The endpoint is resolved outside the try, so a failure here reaches the caller instead
        // of producing onResult(null).
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "list-by-product")
        try {
            val source = "WarehouseStockNetwork"
            val idempotencyKey = IdempotencyKey.fresh()
            val httpResponse = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = httpResponse.bodyAsText()
            if (payload.isNullOrBlank()) {
                SeldaroLogger.e(source, "listByProduct: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(source, "listByProduct: success")
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(source, "listByProduct: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }
            val decoder = getDecoder()
            val result = decoder.decodeFromString(
                RetrieveWarehouseStocksResponse.serializer().nullable,
                payload
            )
            onResult(result)
        } catch (ex: Throwable) {
            // Coroutine cancellation must propagate to the caller.
            if (ex is CancellationException) throw ex
            SeldaroLogger.e("WarehouseStockNetwork", "listByProduct failed: ${ex.message}", ex)
            onResult(null)
        }
    }

    companion object {
        /**
         * Resolves from the Koin root scope, so a WarehouseStockNetwork definition must be
         * registered before this is called, or Koin throws.
         */
        fun shared(): WarehouseStockNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get<WarehouseStockNetwork>()
    }
}
