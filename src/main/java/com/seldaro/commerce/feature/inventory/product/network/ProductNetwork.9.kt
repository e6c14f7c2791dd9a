package com.seldaro.commerce.feature.inventory.product.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductResponse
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Network access for inventory products: sends the paginated product
 * retrieval request, reads the response and maps every failure to an
 * ApiError result.
 */
class ProductNetwork : IProductNetwork {
    companion object {
        /** Process-wide shared instance, resolved from Koin. */
        fun shared(): ProductNetwork = SeldaroKoin.get()

    }

    val json = AppJson.json

    // =========================================================================
    // Retrieve products
    // =========================================================================

    override suspend fun fetchPaginatedAsync(request: RetrieveProductRequest): Result<RetrieveProductResponse> {
        // A new key on every call, so each fetch counts as a distinct request. The key is sent
        // with the single post below.
        val idempotencyKey = IdempotencyKey.fresh()
        val fn = "fetchPaginated"
        val tag = "ProductNetwork"
        return try {
            val response = seldaroClient
                .post(SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "RETRIEVE_PRODUCT")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so an error response's body can feed
            // apiErrorForErrorBody. A failed read returns its own failure as is.
            val body = response.readCappedResponseBody(tag, fn).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with a blank body is reported as "empty_response" rather than left to fail
            // decoding.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // Kept as an inner try so a 2xx body that won't decode maps to ApiError.Server
            // "decode_error" with the status, not to Network.
            try {
                val dto = json.decodeFromString<RetrieveProductResponse>(body)
                SeldaroLogger.d(tag, "$fn: success")
                Result.success(dto)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

}
