package com.seldaro.commerce.feature.inventory.product.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.product.network.UpdateProductRequest
import com.seldaro.core.feature.product.network.UpdateProductResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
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
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * REST client for the Inventory-product API.
 *
 * Requests go through `seldaroClient`; JSON is handled by the central `AppJson`.
 * Failures are returned as `Result` failures carrying an `ApiError`.
 */
class ProductNetwork : IProductNetwork {
    private val json: Json = AppJson.json

    companion object {
        /** Shared instance resolved through Koin. */
        fun shared(): ProductNetwork = KoinPlatform.getKoin().get<ProductNetwork>()
    }

    // MARK: - POST /api/inventory/product/ (UPDATE_PRODUCT)

    override suspend fun updateAsync(request: UpdateProductRequest): Result<UpdateProductResponse> {
        // One key is created per updateAsync call, before any network work, and sent as the
        // Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductNetwork"
        val op = "update"
        try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "UPDATE_PRODUCT")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so that error responses can be mapped from
            // their body. A failed read is returned as is.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx response with an empty or whitespace-only body is reported as empty_response
            // rather than a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // Decode failures are kept apart from transport failures so they carry the HTTP
            // status.
            try {
                val decoded = json.decodeFromString<UpdateProductResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                return Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            // This must stay the first catch so that cancellation still propagates. Every other
            // throwable below becomes a Result failure, so the caller sees a throw only on
            // cancellation.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }
}
