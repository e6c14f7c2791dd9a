package com.seldaro.commerce.feature.inventory.warehouseStock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksByWarehouseRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

class WarehouseStockNetwork: BaseNetwork(), IWarehouseStockNetwork {
    private val json: Json = AppJson.json

    companion object {
        /**
         * Each call resolves the instance from Koin, which must have WarehouseStockNetwork
         * registered.
         */
        fun shared(): WarehouseStockNetwork {
            return KoinPlatform.getKoin().get<WarehouseStockNetwork>()
        }
    }

    override suspend fun listByWarehouseAsync(request: RetrieveWarehouseStocksByWarehouseRequest): Result<RetrieveWarehouseStocksResponse> {
        // One key is made per call, so every call is sent as a distinct request. The key is made
        // outside the try, so it is already set before any request work starts.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = this.json
        val tag = "WarehouseStockNetwork"
        val operation = "listByWarehouse"
        return try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "list-by-warehouse")
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A failure while reading the body is returned as is
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }

            // The body is read before the status check so a non-2xx reply can be mapped from its
            // error body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx reply with an empty or whitespace-only body fails with the status kept, rather
            // than reaching the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<RetrieveWarehouseStocksResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
