/*
 * Talks to the delivery-tracking REST endpoints and turns each HTTP exchange into either a decoded
 * tracking response or an ApiError. The suspend Async methods do the real work and return a
 * Result. The callback methods launch on the class's own background scope and hand the caller a
 * decoded value or null; order lookups delegate to the Async versions, while the tracking-number
 * callback makes its own request inline. Order lookups POST the request as JSON to the non-public
 * path with an Idempotency-Key, and tracking-number lookups GET the public path with a query
 * parameter.
 */
package com.seldaro.commerce.feature.delivery.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.delivery.network.DeliveryTrackingListResponse
import com.seldaro.core.feature.delivery.network.DeliveryTrackingResponse
import com.seldaro.core.feature.delivery.network.TrackByNumberRequest
import com.seldaro.core.feature.delivery.network.TrackByOrderRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

class DeliveryTrackingNetwork : IDeliveryTrackingNetwork {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and the other lookups in
     * flight. The handler logs whatever escapes a launch, such as an exception rethrown from a
     * caller's onResult. Because the dispatcher is Default, every onResult callback runs on a
     * background thread, so UI callers must switch threads themselves.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))
    /**
     * Shared JSON configuration used for every decode below; internal so code in the same module
     * can decode with identical settings.
     */
    internal val json: Json = AppJson.json

    /**
     * Joins the segments with slashes under the public tracking path, so publicUrl("track") asks
     * the config for "/api/public/delivery-tracking/" plus "track"; the segments "a" and "b" would
     * give the suffix "a/b".
     */
    private fun publicUrl(vararg segments: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/public/delivery-tracking/", segments.joinToString("/"))

    override fun trackByOrder(request: TrackByOrderRequest, onResult: (DeliveryTrackingResponse?) -> Unit) {
        // Any failure, whatever its ApiError kind, collapses to null here, so callers that need
        // the reason should call trackByOrderAsync directly.
        scope.launch { onResult(trackByOrderAsync(request).getOrNull()) }
    }

    override fun listByOrder(request: TrackByOrderRequest, onResult: (DeliveryTrackingListResponse?) -> Unit) {
        // Same null-on-failure mapping as trackByOrder, applied to listByOrderAsync.
        scope.launch { onResult(listByOrderAsync(request).getOrNull()) }
    }

    override fun trackByNumber(request: TrackByNumberRequest, onResult: (DeliveryTrackingResponse?) -> Unit) {
        scope.launch {
            // Set just before onResult receives a decoded value, so the catch can tell a failed
            // request apart from an exception thrown by the caller's own callback.
            var delivered = false
            try {
                // Unlike trackByNumberAsync, this path reads the body with bodyAsText rather than
                // readCappedResponseBody, and it reports failures as null rather than as an
                // ApiError.
                val response = seldaroClient.get(publicUrl("track")) { parameter("tracking_number", request.trackingNumber) }
                val body = response.bodyAsText()
                // Blank is tested before the status, so an empty body ends as null through this
                // branch whether the status was 2xx or an error.
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "trackByNumber: blank response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "trackByNumber: success")
                // A non-2xx status with a non-blank body is reported as null without any attempt
                // to decode the body.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "trackByNumber: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // The nullable serializer lets a body of JSON null decode to null, which is passed
                // on like a failure; malformed JSON throws and lands in the catch.
                val decoded = json.decodeFromString(DeliveryTrackingResponse.serializer().nullable, body)
                delivered = true
                onResult(decoded)
            } catch (e: Throwable) {
                // Once the callback has been given a value, an exception from it is rethrown to
                // the scope's handler instead of calling onResult a second time with null.
                if (delivered) throw e
                // Rethrowing keeps coroutine cancellation working; on the JVM the coroutine
                // CancellationException is this same class.
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "trackByNumber failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    /**
     * Returns success only for a 2xx response with a non-blank body that decodes; every other
     * outcome is a failure carrying an ApiError, and only cancellation is thrown. For example, a
     * 200 with an empty body becomes Server("empty_response") with status 200, and a 404 becomes
     * whatever apiErrorForErrorBody builds from 404 and its body.
     */
    suspend fun trackByOrderAsync(request: TrackByOrderRequest): Result<DeliveryTrackingResponse> {
        // Each write-shaped call attaches a fresh Idempotency-Key (see IdempotencyKey).
        val idempotencyKey = IdempotencyKey.fresh()
        // The key is made once per invocation before the request, so calling this method again
        // sends a different key.
        return try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/delivery-tracking/", "TRACK_BY_ORDER")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status is captured before the body is read, so every later failure can report
            // it.
            val status = response.status.value
            // A failed read returns its own failure straight from the method through the non-local
            // return inside getOrElse, which skips the status checks.
            val body = readCappedResponseBody(response, TAG, "trackByOrder").getOrElse { return Result.failure(it) }
            // Error statuses are mapped from the status and body before the blank check, so an
            // empty error body still yields an HTTP-based error and not empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "trackByOrder: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "trackByOrder: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // Decoding has its own try, so a malformed 2xx body becomes Server("decode_error")
            // with the real status rather than the generic network_error of the outer catch.
            try {
                val decoded = json.decodeFromString(DeliveryTrackingResponse.serializer(), body)
                SeldaroLogger.d(TAG, "trackByOrder: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "trackByOrder: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // A ResponseException thrown by the client for a rejected response is converted by the
            // shared helper, which receives the tag and operation name for its own reporting.
            Result.failure(apiErrorForResponseException(e, TAG, "trackByOrder"))
        } catch (e: HttpRequestTimeoutException) {
            // Timeouts get their own ApiError.Timeout so callers can tell them apart from other
            // network failures.
            SeldaroLogger.e(TAG, "trackByOrder timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "trackByOrder I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Anything else, including unexpected runtime errors, is reported as network_error
            // with the exception kept as the cause.
            SeldaroLogger.e(TAG, "trackByOrder failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same request, status, blank-body and decode rules as trackByOrderAsync, posting to the
     * LIST_BY_ORDER action and decoding a list response.
     */
    suspend fun listByOrderAsync(request: TrackByOrderRequest): Result<DeliveryTrackingListResponse> {
        // Each write-shaped call attaches a fresh Idempotency-Key (see IdempotencyKey).
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/delivery-tracking/", "LIST_BY_ORDER")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, TAG, "listByOrder").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "listByOrder: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "listByOrder: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString(DeliveryTrackingListResponse.serializer(), body)
                SeldaroLogger.d(TAG, "listByOrder: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "listByOrder: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "listByOrder"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "listByOrder timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "listByOrder I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "listByOrder failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same status, blank-body, decode and exception mapping as the order lookups, but sent as a
     * GET to the public path with the tracking number as the tracking_number query parameter and
     * no Idempotency-Key.
     */
    suspend fun trackByNumberAsync(request: TrackByNumberRequest): Result<DeliveryTrackingResponse> {
        return try {
            val response = seldaroClient.get(publicUrl("track")) { parameter("tracking_number", request.trackingNumber) }
            val status = response.status.value
            val body = readCappedResponseBody(response, TAG, "trackByNumber").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "trackByNumber: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "trackByNumber: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString(DeliveryTrackingResponse.serializer(), body)
                SeldaroLogger.d(TAG, "trackByNumber: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "trackByNumber: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "trackByNumber"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "trackByNumber timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "trackByNumber I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "trackByNumber failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        private const val TAG = "DeliveryTrackingNetwork"
        /**
         * Resolves the instance from the global Koin container, so Koin must be started with a
         * DeliveryTrackingNetwork definition before this is called, or the lookup throws.
         */
        fun shared(): DeliveryTrackingNetwork = KoinPlatform.getKoin().get()
    }
}
