/*
 * Posts a JSON analytics retrieve request to the REST endpoint and decodes the reply into an
 * AnalyticsResponse, offered in two styles. The retrieve method reports through a callback and
 * passes null for any non-2xx status or caught failure. The retrieveAsync method returns a Result
 * whose failures are ApiError values chosen by the kind of failure. Both create their idempotency
 * key inside the call and decode with the decoder property.
 */
package com.seldaro.business.feature.analytics.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString

class BusinessAnalyticsNetwork : BaseNetwork(), IBusinessAnalyticsNetwork {
    /**
     * Retrieves aggregated analytics and invokes the callback with the parsed AnalyticsResponse,
     * or with null on an HTTP error or failure.
     */
    override suspend fun retrieve(request: RetrieveAnalyticsRequest?, onResult: (AnalyticsResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/analytics/", "retrieve")
        try {
            // The key is created on each invocation, so separate calls to retrieve do not reuse
            // one key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Non-2xx statuses return before the body is read, so the error body is neither logged
            // nor parsed here.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BusinessAnalyticsNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val json = decoder
            // Because the target type is nullable, a literal JSON null body also reaches the
            // callback as null, just as an error does.
            onResult(json.decodeFromString<AnalyticsResponse?>(response.bodyAsText()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("BusinessAnalyticsNetwork", "retrieve failed", e)
            onResult(null)
        }
    }

    /**
     * Retrieves aggregated analytics, mapping HTTP, decode, timeout and I/O failures to [ApiError]s.
     */
    suspend fun retrieveAsync(request: RetrieveAnalyticsRequest?): Result<AnalyticsResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "BusinessAnalyticsNetwork"
        val operation = "retrieve"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/analytics/", "retrieve")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The capped body is read before the status check so error responses can feed
            // apiErrorForErrorBody; a read failure exits through the non-local return with its own
            // Result.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx status with an empty or whitespace-only body, such as a 204, becomes an
            // empty_response Server error that carries that status.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // This inner try keeps decode failures apart from transport failures, so a malformed
            // 2xx body maps to decode_error rather than network_error.
            try {
                val parsed = json.decodeFromString<AnalyticsResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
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

    /**
     * Each call to shared() asks the container for the instance, so its lifetime depends on how
     * the container registers it.
     */
    companion object {
        /** Resolved from [com.seldaro.core.di.SeldaroKoin]. */
        fun shared(): BusinessAnalyticsNetwork = SeldaroKoin.get()
    }
}
