/*
 * Fetches dashboard metrics, customer analytics and sales analytics by sending GET requests with
 * the same query parameters, built from a DashboardAnalyticsRequest. There are two calling styles.
 * The callback methods launch on a private coroutine scope and hand onResult a nullable value. The
 * suspend Async methods run in the caller's coroutine and return a Result whose failures are
 * ApiError values, all produced by the shared getAnalyticsAsync helper. Each endpoint URL is one
 * base path plus an action name ("metrics", "customer" or "sales"), and instances are obtained
 * from Koin through shared().
 */
package com.seldaro.commerce.feature.analytics.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.analytics.model.CustomerAnalytics
import com.seldaro.core.feature.analytics.model.DashboardMetrics
import com.seldaro.core.feature.analytics.model.SalesAnalytics
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Dashboard analytics API client (KMP). Ktor async on coroutine scope.
 */
class DashboardAnalyticsNetwork : IDashboardAnalyticsNetwork {

    /**
     * Decoding behaviour, such as how unknown keys are treated, comes from the shared AppJson
     * configuration rather than being set here.
     */
    private val json: Json = AppJson.json
    /**
     * SupervisorJob keeps a failure in one launched request from cancelling the other requests on
     * this scope. Any exception that escapes a launch body goes to the logging handler under TAG.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    /**
     * SeldaroConfig joins the dashboard base path with the action, so url("sales") addresses the
     * sales endpoint under /api/analytics/dashboard/.
     */
    private fun url(action: String): String = SeldaroConfig.shared().getRestApiEndPointFor("/api/analytics/dashboard/", action)

    /**
     * onResult receives null for a blank body, a non-2xx status, a body that fails to decode or
     * any thrown error other than cancellation, so callers cannot tell these cases apart. The
     * blank check runs before the status check, which means a 500 with an empty body is logged as
     * a blank response rather than as an HTTP error.
     */
    override fun getMetrics(request: DashboardAnalyticsRequest, onResult: (DashboardMetrics?) -> Unit) {
        scope.launch {
            var result: DashboardMetrics? = null
            try {
                val response = seldaroClient.request(url("metrics")) {
                    method = HttpMethod.Get
                    // businessId and period are always sent, startDate and endDate only when they
                    // are non-null, and storeId only when it is a non-empty string, so "" omits
                    // the parameter entirely.
                    parameter("businessId", request.businessId)
                    parameter("period", request.period)
                    request.startDate?.let { parameter("startDate", it) }
                    request.endDate?.let { parameter("endDate", it) }
                    if (request.storeId.isNotEmpty()) parameter("storeId", request.storeId)
                }
                // bodyAsText reads the whole body into memory, whereas the Async path goes through
                // readCappedResponseBody.
                val text = response.bodyAsText()
                if (text.isBlank()) {
                    SeldaroLogger.e(TAG, "getMetrics: blank response")
                    // The explicit return after this call is what stops onResult from firing a
                    // second time at the end of the launch block.
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "getMetrics: success")
                result = if (response.status.isSuccess()) {
                    // A body that fails to decode throws here, and after the catch below it is
                    // reported as null. onResult runs on a Dispatchers.Default thread, not the caller's.
                    json.decodeFromString<DashboardMetrics?>(text)
                } else {
                    SeldaroLogger.e(TAG, "getMetrics: HTTP ${response.status.value}")
                    null
                }
            } catch (e: Throwable) {
                // Rethrowing cancellation lets the coroutine end as cancelled. In that case
                // onResult is never invoked at all.
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "getMetrics failed: ${e.message}", e)
                result = null
            }
            onResult(result)
        }
    }

    /**
     * Follows the same flow and null mapping as getMetrics, but uses the "customer" action and
     * decodes CustomerAnalytics.
     */
    override fun getCustomerAnalytics(request: DashboardAnalyticsRequest, onResult: (CustomerAnalytics?) -> Unit) {
        scope.launch {
            var result: CustomerAnalytics? = null
            try {
                val response = seldaroClient.request(url("customer")) {
                    method = HttpMethod.Get
                    parameter("businessId", request.businessId)
                    parameter("period", request.period)
                    request.startDate?.let { parameter("startDate", it) }
                    request.endDate?.let { parameter("endDate", it) }
                    if (request.storeId.isNotEmpty()) parameter("storeId", request.storeId)
                }
                val text = response.bodyAsText()
                if (text.isBlank()) {
                    SeldaroLogger.e(TAG, "getCustomerAnalytics: blank response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "getCustomerAnalytics: success")
                result = if (response.status.isSuccess()) {
                    json.decodeFromString<CustomerAnalytics?>(text)
                } else {
                    SeldaroLogger.e(TAG, "getCustomerAnalytics: HTTP ${response.status.value}")
                    null
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "getCustomerAnalytics failed: ${e.message}", e)
                result = null
            }
            onResult(result)
        }
    }

    /**
     * Follows the same flow and null mapping as getMetrics, but uses the "sales" action and
     * decodes SalesAnalytics.
     */
    override fun getSalesAnalytics(request: DashboardAnalyticsRequest, onResult: (SalesAnalytics?) -> Unit) {
        scope.launch {
            var result: SalesAnalytics? = null
            try {
                val response = seldaroClient.request(url("sales")) {
                    method = HttpMethod.Get
                    parameter("businessId", request.businessId)
                    parameter("period", request.period)
                    request.startDate?.let { parameter("startDate", it) }
                    request.endDate?.let { parameter("endDate", it) }
                    if (request.storeId.isNotEmpty()) parameter("storeId", request.storeId)
                }
                val text = response.bodyAsText()
                if (text.isBlank()) {
                    SeldaroLogger.e(TAG, "getSalesAnalytics: blank response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "getSalesAnalytics: success")
                result = if (response.status.isSuccess()) {
                    json.decodeFromString<SalesAnalytics?>(text)
                } else {
                    SeldaroLogger.e(TAG, "getSalesAnalytics: HTTP ${response.status.value}")
                    null
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "getSalesAnalytics failed: ${e.message}", e)
                result = null
            }
            onResult(result)
        }
    }

    /**
     * Runs in the caller's coroutine context, not the private scope. The request is passed as a
     * lambda so that it is sent inside the helper's try and every send failure is mapped to an
     * ApiError.
     */
    suspend fun getMetricsAsync(request: DashboardAnalyticsRequest): Result<DashboardMetrics> =
        getAnalyticsAsync("getMetrics") { seldaroClient.request(url("metrics")) {
            method = HttpMethod.Get
            parameter("businessId", request.businessId)
            parameter("period", request.period)
            request.startDate?.let { parameter("startDate", it) }
            request.endDate?.let { parameter("endDate", it) }
            if (request.storeId.isNotEmpty()) parameter("storeId", request.storeId)
        } }

    /**
     * Sends the same parameters as getMetricsAsync to the "customer" action and decodes
     * CustomerAnalytics.
     */
    suspend fun getCustomerAnalyticsAsync(request: DashboardAnalyticsRequest): Result<CustomerAnalytics> =
        getAnalyticsAsync("getCustomerAnalytics") { seldaroClient.request(url("customer")) {
            method = HttpMethod.Get
            parameter("businessId", request.businessId)
            parameter("period", request.period)
            request.startDate?.let { parameter("startDate", it) }
            request.endDate?.let { parameter("endDate", it) }
            if (request.storeId.isNotEmpty()) parameter("storeId", request.storeId)
        } }

    /**
     * Sends the same parameters as getMetricsAsync to the "sales" action and decodes
     * SalesAnalytics.
     */
    suspend fun getSalesAnalyticsAsync(request: DashboardAnalyticsRequest): Result<SalesAnalytics> =
        getAnalyticsAsync("getSalesAnalytics") { seldaroClient.request(url("sales")) {
            method = HttpMethod.Get
            parameter("businessId", request.businessId)
            parameter("period", request.period)
            request.startDate?.let { parameter("startDate", it) }
            request.endDate?.let { parameter("endDate", it) }
            if (request.storeId.isNotEmpty()) parameter("storeId", request.storeId)
        } }

    /**
     * Runs the request and maps the response body, HTTP errors and transport failures to a [Result].
     */
    private suspend inline fun <reified T> getAnalyticsAsync(
        operation: String,
        request: () -> HttpResponse,
    ): Result<T> {
        return try {
            // Timeouts, I/O failures and any ResponseException thrown while sending surface here
            // and fall through to the typed catches below.
            val response = request()
            val statusCode = response.status.value
            // The body is read before the status is checked so that error responses still have
            // their text for apiErrorForErrorBody. The return inside getOrElse exits
            // getAnalyticsAsync itself with the read failure.
            val rawBody = readCappedResponseBody(response, TAG, operation).getOrElse { return Result.failure(it) }
            // Checks run in a fixed order: status, then blank body, then decode. A 404 with an
            // empty body therefore becomes apiErrorForErrorBody(404, ""), while a 200 whose body
            // is only whitespace becomes Server("empty_response", ..., 200).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, rawBody))
            }
            if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                // T is reified, so the serializer is chosen per caller. With the non-nullable
                // model types used here, a literal JSON null fails to decode and is reported as
                // decode_error.
                val decoded: T = json.decodeFromString(rawBody)
                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", cause = e))
        }
    }

    companion object {
        private const val TAG = "DashboardAnalyticsNetwork"

        /**
         * Resolves the instance from SeldaroKoin instead of constructing one, so callers share
         * whatever binding the DI module declares.
         */
        fun shared(): DashboardAnalyticsNetwork = SeldaroKoin.get()
    }
}
