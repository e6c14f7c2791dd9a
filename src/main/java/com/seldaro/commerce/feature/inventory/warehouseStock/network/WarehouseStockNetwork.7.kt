package com.seldaro.commerce.feature.inventory.warehouseStock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStockResponse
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

import kotlinx.serialization.decodeFromString

import org.koin.mp.KoinPlatform

class WarehouseStockNetwork: BaseNetwork(), IWarehouseStockNetwork {
    companion object {
        /**
         * Resolves the instance from Koin, so a WarehouseStockNetwork binding must be registered
         * before this is called.
         */
        fun shared(): WarehouseStockNetwork {
            return KoinPlatform.getKoin().get<WarehouseStockNetwork>()
        }

        private const val FEATURE_TAG = "WarehouseStockNetwork"
    }

    private val json = AppJson.json

    /**
     * Retrieves warehouse stock.
     * POST /api/warehouse/stock/
     *
     * Returns a typed Result instead of throwing.
     *
     * The request is sent with an Idempotency-Key. Error status codes, blank or undecodable
     * bodies, response exceptions, timeouts, I/O errors and other failures are all mapped
     * to an ApiError failure.
     *
     * @param request The retrieval request.
     */
    override suspend fun retrieveAsync(request: RetrieveWarehouseStockRequest): Result<RetrieveWarehouseStockResponse> {
        // One key per call, made before the try so every request this call sends carries the same
        // Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "get")
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error responses also pass their body to
            // apiErrorForErrorBody. A failed read returns its own failure, whatever the status.
            val body = readCappedResponseBody(response, FEATURE_TAG, "retrieve")
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(FEATURE_TAG, "retrieve: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with a blank body becomes "empty_response" rather than reaching the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(FEATURE_TAG, "retrieve: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<RetrieveWarehouseStockResponse>(body)
                SeldaroLogger.d(FEATURE_TAG, "retrieve: success")
                return Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(FEATURE_TAG, "retrieve: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, FEATURE_TAG, "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(FEATURE_TAG, "retrieve timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(FEATURE_TAG, "retrieve I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(FEATURE_TAG, "retrieve failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

}
