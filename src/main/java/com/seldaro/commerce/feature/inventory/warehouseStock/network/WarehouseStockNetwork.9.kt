package com.seldaro.commerce.feature.inventory.warehouseStock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksByProductRequest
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

import org.koin.mp.KoinPlatform

// REST client for the warehouse stock endpoints.
class WarehouseStockNetwork :
    BaseNetwork(),
    IWarehouseStockNetwork {
    companion object {
        /**
         * Resolves the instance from Koin, so it must be registered before this is called.
         */
        fun shared(): WarehouseStockNetwork = KoinPlatform.getKoin().get()
    }

    private val json = AppJson.json

    override suspend fun listByProductAsync(
        request: RetrieveWarehouseStocksByProductRequest,
    ): Result<RetrieveWarehouseStocksResponse> {
        val logTag = "WarehouseStockNetwork"
        val operation = "listByProduct"
        // One key is created per call, so every request made by this call carries the same value.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient
            val url = SeldaroConfig
                .shared()
                .getRestApiEndPointFor("/api/warehouse/stock/", "list-by-product")
            val response =
                client.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val status = response.status.value
            // The body is read before the status check so that error responses can also be mapped
            // from their body. A failed read is returned as it is.
            val bodyResult = response.readCappedResponseBody(logTag, operation)
            if (bodyResult.isFailure) {
                return Result.failure(requireNotNull(bodyResult.exceptionOrNull()))
            }
            val body = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body becomes "empty_response" rather than reaching the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        errorCode = "empty_response",
                        description =
                            "Server returned empty response",
                        statusCode = status,
                    ),
                )
            }
            // A separate try keeps decode failures as a Server "decode_error" carrying the HTTP
            // status, instead of falling to the outer Network catch.
            try {
                val decoded = json.decodeFromString(
                    RetrieveWarehouseStocksResponse.serializer(),
                    body,
                )
                SeldaroLogger.d(logTag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (error: Exception) {
                SeldaroLogger.e(
                    logTag,
                    "$operation: 2xx body failed to decode: ${error.message}",
                    error,
                )
                Result.failure(
                    ApiError.Server(
                        errorCode = "decode_error",
                        description =
                            "Response could not be decoded: ${error.message}",
                        statusCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Cancellation must escape before the broader catches below, which would otherwise
            // turn it into a failed Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(
                e.apiErrorForResponseException(
                    logTag,
                    operation,
                ),
            )
        } catch (e: HttpRequestTimeoutException) {
            // This catch must stay ahead of the IOException catch, because Ktor's timeout
            // exception is an IOException on the JVM.
            SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    errorCode = "network_error",
                    description =
                        e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            // Anything not matched above, including Errors, is reported as a Network failure.
            SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    errorCode = "network_error",
                    description =
                        e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }
}
