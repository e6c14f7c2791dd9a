/*
 * Sends analytics aggregation queries for revenue, orders, customers, popular hours and top
 * sellers as JSON POST requests, and decodes the replies with the shared json instance. Each query
 * has two forms. The callback form launches on the class's own background scope, hands over only
 * the decoded payload, and falls back to an empty list or null on any failure. The suspending form
 * returns the whole response wrapped in Result, with failures mapped to ApiError subtypes. Both
 * forms build the endpoint through url() and send an Idempotency-Key header, and the instance is
 * obtained through shared() from Koin.
 */
package com.seldaro.commerce.feature.analytics.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.analytics.network.CustomerStats
import com.seldaro.core.feature.analytics.network.CustomerStatsResponse
import com.seldaro.core.feature.analytics.network.HourBucket
import com.seldaro.core.feature.analytics.network.OrderPoint
import com.seldaro.core.feature.analytics.network.OrderSeriesResponse
import com.seldaro.core.feature.analytics.network.PopularHoursRequest
import com.seldaro.core.feature.analytics.network.PopularHoursResponse
import com.seldaro.core.feature.analytics.network.RevenuePoint
import com.seldaro.core.feature.analytics.network.RevenueSeriesResponse
import com.seldaro.core.feature.analytics.network.TopSellersRequest
import com.seldaro.core.feature.analytics.network.TopSellersResponse
import com.seldaro.core.feature.product.model.Product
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
import io.ktor.client.request.header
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
import org.koin.mp.KoinPlatform

/**
 * No per-request state is stored on the instance. Each call keeps its key, response and delivered
 * flag in locals, and only the decoder and the scope are shared between calls.
 */
class CommerceAnalyticsNetwork() {

    /**
     * Shared decoder from AppJson. Every method decodes through it, so its configuration decides
     * which server payloads parse and which end up as decode failures.
     */
    private val json = AppJson.json

    /**
     * Background scope for the callback methods. SupervisorJob keeps one failed launch, such as a
     * callback that throws after delivery, from cancelling the scope and the other requests still
     * running. Such exceptions reach the logging handler instead. Work runs on
     * Dispatchers.Default, so callbacks are invoked off the main thread and callers must switch
     * threads themselves for UI work.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("CommerceAnalyticsNetwork")
    )

    /**
     * Builds the endpoint for one action by passing the analytics prefix and the action name to
     * SeldaroConfig. Each method passes its own literal, e.g. "revenue" or "topSellers".
     */
    private fun url(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/analytics/", action)

    companion object {
        // Log tag for every message here. It is also handed to readCappedResponseBody and
        // apiErrorForResponseException along with the action name.
        private const val TAG = "CommerceAnalyticsNetwork"

        // Resolves the instance registered in the Koin root scope.
        fun shared(): CommerceAnalyticsNetwork = KoinPlatform.getKoin().get<CommerceAnalyticsNetwork>()
    }

    /**
     * Fetches the revenue series and returns at once. onResult later receives the payload, or an
     * empty list on a blank body, a non-2xx status, a decode error or a transport failure.
     */
    fun revenue(request: AnalyticsAggregationRequest, onResult: (List<RevenuePoint>) -> Unit) {
        scope.launch {
            // Set just before the payload is handed over. If onResult itself then throws, the
            // catch block rethrows that exception to the scope's handler instead of also calling
            // onResult(emptyList()).
            var delivered = false
            try {
                val action = "revenue"
                val key = IdempotencyKey.fresh()
                val response = seldaroClient.post(url(action)) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                // Reads the whole body as text before the status is checked, unlike the suspending
                // variants, which go through readCappedResponseBody.
                val raw = response.bodyAsText()
                // Blankness is tested before the status. An error response with an empty body
                // therefore also ends here as an empty list, and its HTTP status is never logged.
                if (raw.isBlank()) { SeldaroLogger.e(TAG, "revenue: blank response"); onResult(emptyList()); return@launch }
                // error() throws IllegalStateException, which the catch below turns into a log
                // entry and onResult(emptyList()). A 404 with a JSON error body thus yields the
                // same empty list as a dropped connection.
                if (!response.status.isSuccess()) { SeldaroLogger.e(TAG, "revenue: HTTP ${response.status.value}"); error("Server returned ${response.status.value}") }
                // Malformed JSON or a shape mismatch throws here and is caught below as well. Only
                // the payload field is passed on; the rest of the response object is dropped.
                val decoded = json.decodeFromString<RevenueSeriesResponse>(raw).payload
                delivered = true
                onResult(decoded)
            } catch (t: Throwable) { if (t is CancellationException || delivered) throw t; SeldaroLogger.e(TAG, "revenue failed", t); onResult(emptyList()) }
        }
    }

    /**
     * Same flow as revenue() against the orders action. It delivers the OrderSeriesResponse
     * payload, or an empty list on any failure.
     */
    fun orders(request: AnalyticsAggregationRequest, onResult: (List<OrderPoint>) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val action = "orders"
                val key = IdempotencyKey.fresh()
                val response = seldaroClient.post(url(action)) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val raw = response.bodyAsText()
                if (raw.isBlank()) { SeldaroLogger.e(TAG, "orders: blank response"); onResult(emptyList()); return@launch }
                if (!response.status.isSuccess()) { SeldaroLogger.e(TAG, "orders: HTTP ${response.status.value}"); error("Server returned ${response.status.value}") }
                val decoded = json.decodeFromString<OrderSeriesResponse>(raw).payload
                // Flagged before the callback runs, for the same reason as in revenue(): an
                // exception thrown from onResult must not lead to a second, empty delivery.
                delivered = true
                onResult(decoded)
            } catch (t: Throwable) { if (t is CancellationException || delivered) throw t; SeldaroLogger.e(TAG, "orders failed", t); onResult(emptyList()) }
        }
    }

    /**
     * Same flow as revenue() for the customers action. The payload is a single CustomerStats, so
     * every failure path reports null instead of an empty list, and callers must treat null as no
     * data.
     */
    fun customers(request: AnalyticsAggregationRequest, onResult: (CustomerStats?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val action = "customers"
                val key = IdempotencyKey.fresh()
                val response = seldaroClient.post(url(action)) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val raw = response.bodyAsText()
                // Here null takes the place of the empty list used by the list-returning methods.
                if (raw.isBlank()) { SeldaroLogger.e(TAG, "customers: blank response"); onResult(null); return@launch }
                if (!response.status.isSuccess()) { SeldaroLogger.e(TAG, "customers: HTTP ${response.status.value}"); error("Server returned ${response.status.value}") }
                val decoded = json.decodeFromString<CustomerStatsResponse>(raw).payload
                delivered = true
                onResult(decoded)
            } catch (t: Throwable) { if (t is CancellationException || delivered) throw t; SeldaroLogger.e(TAG, "customers failed", t); onResult(null) }
        }
    }

    /**
     * Same flow as revenue(), but it takes a PopularHoursRequest and delivers hour buckets, with
     * an empty list on failure.
     */
    fun popularHours(request: PopularHoursRequest, onResult: (List<HourBucket>) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val action = "popularHours"
                val key = IdempotencyKey.fresh()
                val response = seldaroClient.post(url(action)) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val raw = response.bodyAsText()
                if (raw.isBlank()) { SeldaroLogger.e(TAG, "popularHours: blank response"); onResult(emptyList()); return@launch }
                if (!response.status.isSuccess()) { SeldaroLogger.e(TAG, "popularHours: HTTP ${response.status.value}"); error("Server returned ${response.status.value}") }
                val decoded = json.decodeFromString<PopularHoursResponse>(raw).payload
                delivered = true
                onResult(decoded)
            } catch (t: Throwable) { if (t is CancellationException || delivered) throw t; SeldaroLogger.e(TAG, "popularHours failed", t); onResult(emptyList()) }
        }
    }

    /**
     * Same flow with a TopSellersRequest, delivering the decoded Product list. An empty list means
     * either that no sellers came back or that the request failed, and the two cannot be told
     * apart through this callback.
     */
    fun topSellers(request: TopSellersRequest, onResult: (List<Product>) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val action = "topSellers"
                val key = IdempotencyKey.fresh()
                val response = seldaroClient.post(url(action)) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val raw = response.bodyAsText()
                if (raw.isBlank()) { SeldaroLogger.e(TAG, "topSellers: blank response"); onResult(emptyList()); return@launch }
                if (!response.status.isSuccess()) { SeldaroLogger.e(TAG, "topSellers: HTTP ${response.status.value}"); error("Server returned ${response.status.value}") }
                val decoded = json.decodeFromString<TopSellersResponse>(raw).payload
                delivered = true
                // onResult runs inside the try. Since delivered is already true, anything it
                // throws propagates to the scope's exception handler.
                onResult(decoded)
            } catch (t: Throwable) { if (t is CancellationException || delivered) throw t; SeldaroLogger.e(TAG, "topSellers failed", t); onResult(emptyList()) }
        }
    }

    /**
     * Suspending form of revenue(): it returns the whole RevenueSeriesResponse or a typed failure.
     * For example, status 503 maps through apiErrorForErrorBody, and a blank 200 body becomes
     * Server("empty_response") with status 200. Malformed JSON under 200 becomes
     * Server("decode_error") with status 200. Cancellation of the calling coroutine is thrown, not
     * wrapped.
     */
    suspend fun revenueAsync(request: AnalyticsAggregationRequest): Result<RevenueSeriesResponse> {
        val action = "revenue"
        val key = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(url(action)) { contentType(ContentType.Application.Json); header("Idempotency-Key", key); setBody(request) }
            val status = response.status.value
            // getOrElse is inline, so the return inside its lambda exits revenueAsync itself,
            // passing the body-read failure through unchanged. The body is read before the status
            // check so that error responses can still be handed to apiErrorForErrorBody.
            val body = readCappedResponseBody(response, TAG, action).getOrElse { return Result.failure(it) }
            // Status is checked before blankness, the reverse of the callback form. An empty error
            // body therefore still goes to apiErrorForErrorBody rather than being reported as
            // empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$action: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$action: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // The inner try keeps decode failures apart from transport failures. A bad 2xx body
            // becomes Server("decode_error") carrying the real status, instead of falling through
            // to the outer Network branches.
            try {
                val decoded = json.decodeFromString<RevenueSeriesResponse>(body)
                SeldaroLogger.d(TAG, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$action failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same mapping as revenueAsync for the orders action, returning the full OrderSeriesResponse
     * on success.
     */
    suspend fun ordersAsync(request: AnalyticsAggregationRequest): Result<OrderSeriesResponse> {
        val action = "orders"
        val key = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(url(action)) { contentType(ContentType.Application.Json); header("Idempotency-Key", key); setBody(request) }
            val status = response.status.value
            // As in revenueAsync, a failed body read returns from ordersAsync directly, before any
            // status or decode handling.
            val body = readCappedResponseBody(response, TAG, action).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$action: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$action: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<OrderSeriesResponse>(body)
                SeldaroLogger.d(TAG, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$action failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same mapping as revenueAsync for the customers action. Unlike customers(), a failure here is
     * a typed ApiError rather than a null.
     */
    suspend fun customersAsync(request: AnalyticsAggregationRequest): Result<CustomerStatsResponse> {
        val action = "customers"
        val key = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(url(action)) { contentType(ContentType.Application.Json); header("Idempotency-Key", key); setBody(request) }
            val status = response.status.value
            val body = readCappedResponseBody(response, TAG, action).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$action: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$action: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // The whole CustomerStatsResponse is kept, not just its payload as in the callback
                // form.
                val decoded = json.decodeFromString<CustomerStatsResponse>(body)
                SeldaroLogger.d(TAG, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$action failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same mapping as revenueAsync, with a PopularHoursRequest body and a PopularHoursResponse
     * result.
     */
    suspend fun popularHoursAsync(request: PopularHoursRequest): Result<PopularHoursResponse> {
        val action = "popularHours"
        val key = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(url(action)) { contentType(ContentType.Application.Json); header("Idempotency-Key", key); setBody(request) }
            val status = response.status.value
            val body = readCappedResponseBody(response, TAG, action).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$action: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // Only reached for 2xx statuses, so the empty_response error always carries a success
            // code, e.g. 200 or 204.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$action: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<PopularHoursResponse>(body)
                SeldaroLogger.d(TAG, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$action failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same mapping as revenueAsync for the topSellers action. Callers can tell a successful
     * response with an empty list from a failed request, which topSellers() cannot.
     */
    suspend fun topSellersAsync(request: TopSellersRequest): Result<TopSellersResponse> {
        val action = "topSellers"
        val key = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(url(action)) { contentType(ContentType.Application.Json); header("Idempotency-Key", key); setBody(request) }
            val status = response.status.value
            val body = readCappedResponseBody(response, TAG, action).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$action: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$action: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<TopSellersResponse>(body)
                SeldaroLogger.d(TAG, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$action timed out: ${e.message}", e)
            // The original exception is kept as the cause, so its stack trace stays available to
            // whoever inspects the failure.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Logs with the stack trace before wrapping, because the generic Network error alone
            // does not show which step threw.
            SeldaroLogger.e(TAG, "$action failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
