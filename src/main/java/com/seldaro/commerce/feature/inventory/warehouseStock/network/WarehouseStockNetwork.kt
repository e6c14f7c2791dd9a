package com.seldaro.commerce.feature.inventory.warehouseStock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.warehouseStock.network.CreateWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.CreateWarehouseStockResponse
import com.seldaro.core.feature.inventory.warehouseStock.network.UpdateWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.UpdateWarehouseStockResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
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
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Posts warehouse stock create and update requests and decodes their responses.
 */
class WarehouseStockNetwork : BaseNetwork(), IWarehouseStockNetwork {

    /**
     * Resolves the instance from Koin, so it must be registered before the first call.
     */
    companion object {
        fun shared(): WarehouseStockNetwork = KoinPlatform.getKoin().get<WarehouseStockNetwork>()
    }

    private val json: Json = AppJson.json

    override suspend fun create(request: CreateWarehouseStockRequest?, onResult: (CreateWarehouseStockResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "create")
        // Cancellation is rethrown so the calling coroutine still stops; every other failure,
        // including a decode error, is logged and reported to the callback as null.
        try {
            // A new key is drawn on every call, so each call to this method is sent as a distinct
            // request.
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val text = response.bodyAsText()
            // A blank body is reported as null before the status is checked, so a blank error
            // response is logged as an empty payload, not by its HTTP code.
            if (text.isBlank()) { SeldaroLogger.e("WarehouseStockNetwork", "create: null response or payload"); onResult(null); return }
            SeldaroLogger.d("WarehouseStockNetwork", "create: success")
            if (!response.status.isSuccess()) { SeldaroLogger.e("WarehouseStockNetwork", "create: HTTP ${response.status.value}"); onResult(null); return }
            // The nullable serializer lets a literal null body decode to null instead of throwing.
            onResult(decoder.decodeFromString(CreateWarehouseStockResponse.serializer().nullable, text))
        } catch (e: CancellationException) { throw e }
        catch (e: Throwable) { SeldaroLogger.e("WarehouseStockNetwork", "create failed: ${e.message}", e); onResult(null) }
    }

    /**
     * Same flow as create: null on a blank body, a non-2xx status or any failure.
     */
    override suspend fun update(request: UpdateWarehouseStockRequest?, onResult: (UpdateWarehouseStockResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "update")
        try {
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (text.isBlank()) { SeldaroLogger.e("WarehouseStockNetwork", "update: null response or payload"); onResult(null); return }
            SeldaroLogger.d("WarehouseStockNetwork", "update: success")
            if (!response.status.isSuccess()) { SeldaroLogger.e("WarehouseStockNetwork", "update: HTTP ${response.status.value}"); onResult(null); return }
            onResult(decoder.decodeFromString(UpdateWarehouseStockResponse.serializer().nullable, text))
        } catch (e: CancellationException) { throw e }
        catch (e: Throwable) { SeldaroLogger.e("WarehouseStockNetwork", "update failed: ${e.message}", e); onResult(null) }
    }

}
