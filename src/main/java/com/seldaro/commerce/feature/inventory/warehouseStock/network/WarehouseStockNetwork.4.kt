package com.seldaro.commerce.feature.inventory.warehouseStock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.warehouseStock.network.CreateWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.CreateWarehouseStockResponse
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
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

class WarehouseStockNetwork : BaseNetwork(), IWarehouseStockNetwork {

    companion object {
        /**
         * Resolves the root-scope [WarehouseStockNetwork] registered in the Koin module.
         */
        fun shared(): WarehouseStockNetwork {
            // Koin throws if no WarehouseStockNetwork definition is registered in the root scope.
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get<WarehouseStockNetwork>()
        }
    }

    private val json: Json = AppJson.json

    override suspend fun createAsync(request: CreateWarehouseStockRequest): Result<CreateWarehouseStockResponse> {
        // One key per logical create, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "WarehouseStockNetwork"
        val op = "create"
        return try {
            val response = seldaroClient.post {
                this.method = HttpMethod.Post
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "create"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so that error responses can be mapped from
            // their body. A failed read returns its own failure immediately.
            val body = readCappedResponseBody(response, logTag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx response with a blank body is reported as empty_response, not as a decode
            // error.
            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // Decode failures are caught here so they keep the HTTP status and the decode_error
            // code, rather than reaching the outer catch-all as network_error.
            try {
                val decoded = json.decodeFromString<CreateWarehouseStockResponse>(body)
                SeldaroLogger.d(logTag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
