package com.seldaro.commerce.feature.inventory.warehouseStock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.inventory.warehouseStock.network.DeleteWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.DeleteWarehouseStockResponse
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStockResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.nullable

/**
 * Network calls for warehouse stock: builds each request, sends it, and passes
 * the decoded result, or null on any failure, to the caller's callback.
 */
class WarehouseStockNetwork : BaseNetwork(), IWarehouseStockNetwork {

    /**
     * Resolves the instance from Koin, so it works only after the module registering
     * WarehouseStockNetwork is loaded.
     */
    companion object {
        fun shared(): WarehouseStockNetwork = SeldaroKoin.get<WarehouseStockNetwork>()
    }

    override suspend fun delete(
        request: DeleteWarehouseStockRequest?,
        onResult: (DeleteWarehouseStockResponse?) -> Unit
    ) {
        // Built outside the try, so an error here reaches the caller as an exception instead of
        // onResult(null).
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "delete")
        try {
            // A new key on every call, so two calls with the same request carry different keys.
            val idempotencyKey = IdempotencyKey.fresh()

            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val content = response.bodyAsText()
            // A blank body yields null whatever the HTTP status, before the status is examined.
            if (content.isBlank()) {
                SeldaroLogger.e("WarehouseStockNetwork", "delete: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("WarehouseStockNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("WarehouseStockNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer turns a literal JSON null body into a null result instead of
            // an exception.
            val decoded = getDecoder().decodeFromString<DeleteWarehouseStockResponse?>(
                DeleteWarehouseStockResponse.serializer().nullable, content
            )
            onResult(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("WarehouseStockNetwork", "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun retrieve(
        request: RetrieveWarehouseStockRequest?,
        onResult: (RetrieveWarehouseStockResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "get")
        try {
            val idempotencyKey = IdempotencyKey.fresh()

            // The request is sent as a JSON body by POST even though the endpoint action is "get".
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val content = response.bodyAsText()
            if (content.isBlank()) {
                SeldaroLogger.e("WarehouseStockNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("WarehouseStockNetwork", "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("WarehouseStockNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = getDecoder().decodeFromString<RetrieveWarehouseStockResponse?>(
                RetrieveWarehouseStockResponse.serializer().nullable, content
            )
            onResult(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("WarehouseStockNetwork", "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }
}
