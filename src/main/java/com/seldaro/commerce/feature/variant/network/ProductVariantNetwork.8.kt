package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.variant.network.BulkCreateProductVariantRequest
import com.seldaro.core.feature.variant.network.BulkCreateProductVariantResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody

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

class ProductVariantNetwork : IProductVariantNetwork {

    companion object {
        fun shared(): ProductVariantNetwork = SeldaroKoin.get()
    }
    val json: Json = AppJson.json

    override suspend fun bulkCreateVariantsAsync(request: BulkCreateProductVariantRequest): Result<BulkCreateProductVariantResponse> {
        val tag = "ProductVariantNetwork"
        val operation = "bulkCreateVariants"
        // The key is made once per call, so calling this method again sends a new key rather than
        // a replay of the old request.
        val idempotencyKey = IdempotencyKey.fresh()
        // Stays 0 when the request fails before any response arrives.
        var statusCode = 0
        // On the JVM, coroutine cancellation throws this
        // java.util.concurrent.CancellationException type, so the rethrows below keep cancellation
        // from becoming a failed Result.
        return try {
            val client = getSeldaroClient()
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/variant/",
                "BULK_CREATE_VARIANT"
            )

            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            statusCode = response.status.value
            // The body is read before the status check so error responses can still be turned into
            // an ApiError from their body.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }

            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }

            // A 2xx body that cannot be parsed is reported as a Server decode_error carrying the
            // status code, not as a network failure.
            val result = try {
                json.decodeFromString(BulkCreateProductVariantResponse.serializer(), body)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }

            SeldaroLogger.d(tag, "$operation: success")
            Result.success(result)
        } catch (ce: CancellationException) {
            // Cancellation must propagate instead of becoming a failed Result.
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's HttpRequestTimeoutException is an IOException subtype, so this catch must
            // stay before the IOException one or timeouts would be reported as network errors.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

}
