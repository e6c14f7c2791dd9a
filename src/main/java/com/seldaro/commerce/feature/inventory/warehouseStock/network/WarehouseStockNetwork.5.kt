package com.seldaro.commerce.feature.inventory.warehouseStock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.warehouseStock.network.UpdateWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.UpdateWarehouseStockResponse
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class WarehouseStockNetwork : BaseNetwork(),
    IWarehouseStockNetwork {
    override suspend fun update(
        request: UpdateWarehouseStockRequest,
        callback: (Result<UpdateWarehouseStockResponse>) -> Unit
    ) {
        // The callback runs once, with the same Result that updateAsync returns.
        callback(updateAsync(request))
    }

    private val json: Json = AppJson.json

    companion object {
        fun shared(): WarehouseStockNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Every outcome except cancellation comes back as a Result, and failures carry an ApiError.
     */
    suspend fun updateAsync(request: UpdateWarehouseStockRequest): Result<UpdateWarehouseStockResponse> {
       
        val operation = "update"
        val tag = "WarehouseStockNetwork"
        // A fresh key per call lets the server detect retried duplicates
        val idempotencyKey = IdempotencyKey.fresh()
       
        return try {
            val response: HttpResponse = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", operation)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value

            val bodyResult = response.readCappedResponseBody(tag, operation)
            // A body that could not be read ends the call with that failure, whatever the status
            // code.
            val bodyText = bodyResult.getOrElse { return Result.failure(it) }
            if (response.status.isSuccess()) {
                // A 2xx with a blank body is reported as "empty_response" rather than as a decode
                // error.
                if (bodyText.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
                }
                try {
                    val parsed: UpdateWarehouseStockResponse = json.decodeFromString(bodyText)
                    SeldaroLogger.d(tag, "$operation: success")
                    return Result.success(parsed)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                    return Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                    )
                }
            } else {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, bodyText))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(e.apiErrorForResponseException(tag, operation))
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
