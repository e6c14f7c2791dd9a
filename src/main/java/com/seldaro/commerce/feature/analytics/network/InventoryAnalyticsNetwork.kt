/*
 * Fetches four inventory analytics reports (valuation, turnover, category performance and profit
 * margin) with HTTP GET requests that pass the request's businessId as a query parameter to an
 * endpoint built by url. Each report has two entry points. A callback method runs on a private
 * background scope and hands the caller a decoded report or null. A suspend method returns a
 * Result whose failure carries an ApiError. Both paths share the JSON configuration, the endpoint
 * builder and seldaroClient; the callback path folds request and decode failures into null, while
 * the suspend path tells HTTP status, empty body, decode, timeout and I/O errors apart.
 */
package com.seldaro.commerce.feature.analytics.network

import com.seldaro.core.feature.analytics.model.ProfitMarginReport
import com.seldaro.core.feature.analytics.model.StockValuationReport
import com.seldaro.core.feature.analytics.model.TurnoverReport
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable

import org.koin.mp.KoinPlatform

/** REST-backed [IInventoryAnalyticsNetwork] (JSON over HTTP). */
class InventoryAnalyticsNetwork : IInventoryAnalyticsNetwork {
    /**
     * App-wide JSON configuration used by both paths, so its settings decide which response bodies
     * count as decode errors in every method below.
     */
    private val json = AppJson.json
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or the other requests
     * running in it. Dispatchers.Default means each onResult callback runs on a background thread
     * rather than the caller's. Anything a coroutine rethrows is passed to the logging exception
     * handler.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("InventoryAnalyticsNetwork"))

    companion object {
        private const val TAG = "InventoryAnalyticsNetwork"
        // Resolves the instance from the global Koin container, so a definition for this class
        // must be registered before the first call.
        fun shared(): InventoryAnalyticsNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Builds the endpoint from the configured REST base for the "/api/analytics/inventory/" prefix
     * and the given action name. The config is read on every call, so each request uses whatever
     * SeldaroConfig.shared() returns at that moment.
     */
    private fun url(action: String): String = com.seldaro.core.constant.SeldaroConfig.shared().getRestApiEndPointFor("/api/analytics/inventory/", action)

    /**
     * Returns at once and runs the GET inside scope; onResult is called later with null for a
     * blank body, a non-2xx status, a decode error or a network failure.
     */
    override fun getValuation(request: InventoryAnalyticsRequest, onResult: (StockValuationReport?) -> Unit) {
        scope.launch {
            // Set just before the callback so the catch block can tell a failure inside onResult
            // from a failure in the request or in decoding.
            var delivered = false
            try {
                val response = com.seldaro.core.network.rest.seldaroClient.get(url("valuation")) {
                    parameter("businessId", request.businessId)
                }
                val body = response.bodyAsText()
                // A blank body is handled before the status check, so an empty 404 and an empty
                // 200 both end here as null.
                if (body.isBlank()) { com.seldaro.core.log.SeldaroLogger.e(TAG, "getValuation: blank response"); onResult(null); return@launch }
                com.seldaro.core.log.SeldaroLogger.d(TAG, "getValuation: success")
                if (!response.status.isSuccess()) { com.seldaro.core.log.SeldaroLogger.e(TAG, "getValuation: HTTP ${response.status.value}"); onResult(null); return@launch }
                // The nullable serializer lets a body holding the JSON literal null decode without
                // error, so a 200 with body "null" yields onResult(null) just as a failure does.
                val decoded = json.decodeFromString(StockValuationReport.serializer().nullable, body)
                delivered = true
                onResult(decoded)
            } catch (e: Throwable) {
                // If the caller's onResult itself threw, the exception is rethrown to the scope's
                // handler rather than calling onResult a second time with null.
                if (delivered) throw e
                // Cancellation is rethrown so a cancelled coroutine stops quietly instead of
                // reporting null to the caller.
                if (e is kotlinx.coroutines.CancellationException) throw e
                // Any other error, whether from the network, bodyAsText or decoding, is logged
                // with its stack trace and reported as null.
                com.seldaro.core.log.SeldaroLogger.e(TAG, "getValuation failed: ${e.message}", e); onResult(null)
            }
        }
    }

    /**
     * Same flow as getValuation against the "turnover" action, decoding a TurnoverReport.
     */
    override fun getTurnover(request: InventoryAnalyticsRequest, onResult: (TurnoverReport?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val response = com.seldaro.core.network.rest.seldaroClient.get(url("turnover")) {
                    parameter("businessId", request.businessId)
                }
                val body = response.bodyAsText()
                if (body.isBlank()) { com.seldaro.core.log.SeldaroLogger.e(TAG, "getTurnover: blank response"); onResult(null); return@launch }
                com.seldaro.core.log.SeldaroLogger.d(TAG, "getTurnover: success")
                if (!response.status.isSuccess()) { com.seldaro.core.log.SeldaroLogger.e(TAG, "getTurnover: HTTP ${response.status.value}"); onResult(null); return@launch }
                val decoded = json.decodeFromString(TurnoverReport.serializer().nullable, body)
                delivered = true
                onResult(decoded)
            } catch (e: Throwable) {
                if (delivered) throw e
                if (e is kotlinx.coroutines.CancellationException) throw e
                com.seldaro.core.log.SeldaroLogger.e(TAG, "getTurnover failed: ${e.message}", e); onResult(null)
            }
        }
    }

    /**
     * Same flow as getValuation against the "category-performance" action; the body is decoded
     * with the TurnoverReport serializer.
     */
    override fun getCategoryPerformance(request: InventoryAnalyticsRequest, onResult: (TurnoverReport?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val response = com.seldaro.core.network.rest.seldaroClient.get(url("category-performance")) {
                    parameter("businessId", request.businessId)
                }
                val body = response.bodyAsText()
                if (body.isBlank()) { com.seldaro.core.log.SeldaroLogger.e(TAG, "getCategoryPerformance: blank response"); onResult(null); return@launch }
                com.seldaro.core.log.SeldaroLogger.d(TAG, "getCategoryPerformance: success")
                if (!response.status.isSuccess()) { com.seldaro.core.log.SeldaroLogger.e(TAG, "getCategoryPerformance: HTTP ${response.status.value}"); onResult(null); return@launch }
                val decoded = json.decodeFromString(TurnoverReport.serializer().nullable, body)
                delivered = true
                onResult(decoded)
            } catch (e: Throwable) {
                if (delivered) throw e
                if (e is kotlinx.coroutines.CancellationException) throw e
                com.seldaro.core.log.SeldaroLogger.e(TAG, "getCategoryPerformance failed: ${e.message}", e); onResult(null)
            }
        }
    }

    /**
     * Same flow as getValuation against the "profit-margin" action, decoding a ProfitMarginReport.
     */
    override fun getProfitMargin(request: InventoryAnalyticsRequest, onResult: (ProfitMarginReport?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val response = com.seldaro.core.network.rest.seldaroClient.get(url("profit-margin")) {
                    parameter("businessId", request.businessId)
                }
                val body = response.bodyAsText()
                if (body.isBlank()) { com.seldaro.core.log.SeldaroLogger.e(TAG, "getProfitMargin: blank response"); onResult(null); return@launch }
                com.seldaro.core.log.SeldaroLogger.d(TAG, "getProfitMargin: success")
                if (!response.status.isSuccess()) { com.seldaro.core.log.SeldaroLogger.e(TAG, "getProfitMargin: HTTP ${response.status.value}"); onResult(null); return@launch }
                val decoded = json.decodeFromString(ProfitMarginReport.serializer().nullable, body)
                delivered = true
                onResult(decoded)
            } catch (e: Throwable) {
                if (delivered) throw e
                if (e is kotlinx.coroutines.CancellationException) throw e
                com.seldaro.core.log.SeldaroLogger.e(TAG, "getProfitMargin failed: ${e.message}", e); onResult(null)
            }
        }
    }

    // region Result-based suspend API — returns a typed ApiError on failure.
    suspend fun getValuationAsync(request: InventoryAnalyticsRequest): Result<StockValuationReport> {
        // Suspends in the caller's coroutine and does not use scope; tag and op feed the log lines
        // and the error helpers so every message names this operation.
        val tag = TAG; val op = "getValuation"
        return try {
            val response = com.seldaro.core.network.rest.seldaroClient.get(url("valuation")) {
                parameter("businessId", request.businessId)
            }
            // Captured before the body is read so the same code is attached to the HTTP,
            // empty-body and decode errors below.
            val statusCode = response.status.value
            // When readCappedResponseBody fails, the non-local return leaves the whole function
            // with that failure and skips the when block.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            when {
                // Status is checked before blankness, so an empty 500 is mapped from its code by
                // apiErrorForErrorBody rather than being reported as empty_response.
                !response.status.isSuccess() -> {
                    com.seldaro.core.log.SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                }
                body.isBlank() -> {
                    com.seldaro.core.log.SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(com.seldaro.core.error.ApiError.Server("empty_response", "Server returned empty response", statusCode))
                }
                else -> try {
                    // Unlike the callback path, this serializer is not nullable, so a 200 whose
                    // body is null fails to decode and becomes a decode_error failure.
                    val result = json.decodeFromString(StockValuationReport.serializer(), body)
                    com.seldaro.core.log.SeldaroLogger.d(tag, "$op: success")
                    Result.success(result)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    // CancellationException is an Exception, so without this clause the catch
                    // below would turn a cancellation during decoding into a decode_error.
                    throw e
                } catch (e: Exception) {
                    com.seldaro.core.log.SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    // The decode error keeps the real status code; for example, a 200 whose body
                    // lacks required fields yields Server("decode_error", …, 200).
                    Result.failure(com.seldaro.core.error.ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrown ahead of the other clauses, because the final Throwable clause would
            // otherwise turn cancellation into a network_error result.
            throw e
        } catch (e: io.ktor.client.plugins.ResponseException) {
            // Exceptions that carry a response are mapped by apiErrorForResponseException, which
            // also receives tag and op for its own logging or messages.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
            // Catch clauses are tried in order, so keeping this one above the IOException clause
            // lets a timeout surface as ApiError.Timeout with the exception kept as its cause.
            com.seldaro.core.log.SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(com.seldaro.core.error.ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: java.io.IOException) {
            // Connection and stream failures become ApiError.Network with code network_error; when
            // the exception has no message, the fixed text is used instead.
            com.seldaro.core.log.SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(com.seldaro.core.error.ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Anything left, such as an unexpected runtime error, is also reported as
            // network_error, so apart from cancellation the caller always gets a Result rather
            // than an exception.
            com.seldaro.core.log.SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(com.seldaro.core.error.ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same steps as getValuationAsync against the "turnover" action, decoding a TurnoverReport.
     */
    suspend fun getTurnoverAsync(request: InventoryAnalyticsRequest): Result<TurnoverReport> {
        val tag = TAG; val op = "getTurnover"
        return try {
            val response = com.seldaro.core.network.rest.seldaroClient.get(url("turnover")) {
                parameter("businessId", request.businessId)
            }
            val statusCode = response.status.value
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            when {
                !response.status.isSuccess() -> {
                    com.seldaro.core.log.SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                }
                body.isBlank() -> {
                    com.seldaro.core.log.SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(com.seldaro.core.error.ApiError.Server("empty_response", "Server returned empty response", statusCode))
                }
                else -> try {
                    val result = json.decodeFromString(TurnoverReport.serializer(), body)
                    com.seldaro.core.log.SeldaroLogger.d(tag, "$op: success")
                    Result.success(result)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    com.seldaro.core.log.SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(com.seldaro.core.error.ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: io.ktor.client.plugins.ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
            com.seldaro.core.log.SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(com.seldaro.core.error.ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: java.io.IOException) {
            com.seldaro.core.log.SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(com.seldaro.core.error.ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            com.seldaro.core.log.SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(com.seldaro.core.error.ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same steps as getValuationAsync against the "category-performance" action, decoding with the
     * TurnoverReport serializer.
     */
    suspend fun getCategoryPerformanceAsync(request: InventoryAnalyticsRequest): Result<TurnoverReport> {
        val tag = TAG; val op = "getCategoryPerformance"
        return try {
            val response = com.seldaro.core.network.rest.seldaroClient.get(url("category-performance")) {
                parameter("businessId", request.businessId)
            }
            val statusCode = response.status.value
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            when {
                !response.status.isSuccess() -> {
                    com.seldaro.core.log.SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                }
                body.isBlank() -> {
                    com.seldaro.core.log.SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(com.seldaro.core.error.ApiError.Server("empty_response", "Server returned empty response", statusCode))
                }
                else -> try {
                    val result = json.decodeFromString(TurnoverReport.serializer(), body)
                    com.seldaro.core.log.SeldaroLogger.d(tag, "$op: success")
                    Result.success(result)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    com.seldaro.core.log.SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(com.seldaro.core.error.ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: io.ktor.client.plugins.ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
            com.seldaro.core.log.SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(com.seldaro.core.error.ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: java.io.IOException) {
            com.seldaro.core.log.SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(com.seldaro.core.error.ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            com.seldaro.core.log.SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(com.seldaro.core.error.ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same steps as getValuationAsync against the "profit-margin" action, decoding a
     * ProfitMarginReport.
     */
    suspend fun getProfitMarginAsync(request: InventoryAnalyticsRequest): Result<ProfitMarginReport> {
        val tag = TAG; val op = "getProfitMargin"
        return try {
            val response = com.seldaro.core.network.rest.seldaroClient.get(url("profit-margin")) {
                parameter("businessId", request.businessId)
            }
            val statusCode = response.status.value
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            when {
                !response.status.isSuccess() -> {
                    com.seldaro.core.log.SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                }
                body.isBlank() -> {
                    com.seldaro.core.log.SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(com.seldaro.core.error.ApiError.Server("empty_response", "Server returned empty response", statusCode))
                }
                else -> try {
                    val result = json.decodeFromString(ProfitMarginReport.serializer(), body)
                    com.seldaro.core.log.SeldaroLogger.d(tag, "$op: success")
                    Result.success(result)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    com.seldaro.core.log.SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    // As in the other suspend methods, decode failures are Server errors rather
                    // than Network ones, so callers can tell a reachable server with an unexpected
                    // body from a failed connection.
                    Result.failure(com.seldaro.core.error.ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: io.ktor.client.plugins.ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
            com.seldaro.core.log.SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(com.seldaro.core.error.ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: java.io.IOException) {
            com.seldaro.core.log.SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(com.seldaro.core.error.ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            com.seldaro.core.log.SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(com.seldaro.core.error.ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
    // endregion
}
