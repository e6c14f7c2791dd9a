package com.seldaro.commerce.feature.inventory.warehouseStock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.warehouseStock.network.DeleteWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.DeleteWarehouseStockResponse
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
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Sends warehouse stock deletes and reports every outcome as a Result; only coroutine cancellation
 * escapes as an exception.
 */
class WarehouseStockNetwork : BaseNetwork(), IWarehouseStockNetwork {
    companion object {
        fun shared(): WarehouseStockNetwork = KoinPlatform.getKoin().get<WarehouseStockNetwork>()
    }
    private val json: Json = AppJson.json

    override suspend fun deleteAsync(request: DeleteWarehouseStockRequest): Result<DeleteWarehouseStockResponse> {
        // Created once per call, before the request, so this deleteAsync call sends exactly one
        // key; a new call gets a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WarehouseStockNetwork"
        val operation = "delete"
        val json = this.json
        try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "delete")
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            // A failed body read is returned as-is, before the status is checked.
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with an empty or whitespace-only body counts as a failure, not an empty
            // success.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<DeleteWarehouseStockResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                return Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation reaches the caller instead of becoming a Result failure.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
