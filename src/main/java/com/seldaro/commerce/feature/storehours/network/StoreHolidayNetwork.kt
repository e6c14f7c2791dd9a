/*
 * Sends create, update, delete and retrieve requests for store holidays to a REST endpoint as JSON
 * POSTs and turns the replies into StoreHoliday values. Each operation exists twice: a suspend
 * method that returns a Result with a typed ApiError on failure, and a callback method launched on
 * the class's own coroutine scope that reports only a value, null or an empty list. The delete and
 * retrieve callbacks delegate to their suspend counterparts. The create and update callbacks
 * repeat the request inline with their own, looser error handling. Every request carries a freshly
 * generated Idempotency-Key header, goes through the shared seldaroClient, and is sent to a URL
 * that url builds from the configured REST base.
 */
package com.seldaro.commerce.feature.storehours.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.storehours.model.StoreHoliday
import com.seldaro.core.feature.storehours.network.CreateStoreHolidayRequest
import com.seldaro.core.feature.storehours.network.RetrieveStoreHolidayRequest
import com.seldaro.core.feature.storehours.network.UpdateStoreHolidayRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform
import java.io.IOException

/**
 * Store-holiday service. The callback methods run on an internal scope and hand
 * their result to `onResult`; the async methods return a [Result].
 */
class StoreHolidayNetwork : IStoreHolidayNetwork {

    /**
     * Shared serializer for both the request bodies and the decoded replies; internal so other
     * code in the module can use the same instance.
     */
    internal val json = AppJson.json

    /**
     * Scope for the callback methods. The SupervisorJob keeps one failed launch from cancelling
     * the others. Work runs on Dispatchers.Default, so onResult is invoked on a Default dispatcher
     * thread rather than on the caller's thread.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    /**
     * Combines the configured REST endpoint with the fixed holiday path and an action such as
     * CREATE or RETRIEVE; getRestApiEndPointFor decides the exact URL format.
     */
    internal fun url(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/store/holiday/", action)

    // Callback-bridged shims. The coroutine boundary is crossed here so that
    // the IStoreHolidayNetwork interface presents only (params, (T?) -> Unit)
    // signatures.
    override fun create(request: CreateStoreHolidayRequest, onResult: (StoreHoliday?) -> Unit) {
        // Fire-and-forget: create returns at once, and onResult is called later from the
        // coroutine, with null standing for any failure.
        scope.launch {
            // Set just before the successful onResult, so that if onResult itself throws, the
            // catch block below does not call it a second time with null.
            var delivered = false
            try {
                val key = IdempotencyKey.fresh()
                val client = seldaroClient
                val endpoint = url("CREATE")
                val response = client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(json.encodeToString(CreateStoreHolidayRequest.serializer(), request))
                }
                // The body is read before the status is checked, so a blank body is reported as
                // null whatever the status; for example, a 204 with no content yields null here.
                val text = response.bodyAsText()
                if (text.isBlank()) {
                    SeldaroLogger.e("StoreHolidayNetwork", "create: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("StoreHolidayNetwork", "create: success")
                // A non-2xx reply with a non-blank body also yields null. Unlike createAsync, this
                // path only logs the status code and builds no ApiError from the error body.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("StoreHolidayNetwork", "create: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // The nullable serializer lets a literal JSON null body decode to null, which is
                // then delivered the same way as a decoded holiday.
                val decoded = json.decodeFromString(StoreHoliday.serializer().nullable, text)
                delivered = true
                onResult(decoded)
            } catch (cause: Throwable) {
                // Cancellation of the scope must propagate, so it is rethrown instead of being
                // logged and reported through onResult.
                if (cause is kotlinx.coroutines.CancellationException) throw cause
                SeldaroLogger.e("StoreHolidayNetwork", "create failed: ${cause.message}", cause)
                // Any failure thrown while sending, reading the body or decoding ends up here and
                // becomes null for the caller.
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Same flow as create, sent to the UPDATE action with an UpdateStoreHolidayRequest body,
     * including the same blank-body, status and decode handling.
     */
    override fun update(request: UpdateStoreHolidayRequest, onResult: (StoreHoliday?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val key = IdempotencyKey.fresh()
                val client = seldaroClient
                val endpoint = url("UPDATE")
                val response = client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(json.encodeToString(UpdateStoreHolidayRequest.serializer(), request))
                }
                val text = response.bodyAsText()
                if (text.isBlank()) {
                    SeldaroLogger.e("StoreHolidayNetwork", "update: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("StoreHolidayNetwork", "update: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("StoreHolidayNetwork", "update: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                val decoded = json.decodeFromString(StoreHoliday.serializer().nullable, text)
                delivered = true
                onResult(decoded)
            } catch (cause: Throwable) {
                if (cause is kotlinx.coroutines.CancellationException) throw cause
                SeldaroLogger.e("StoreHolidayNetwork", "update failed: ${cause.message}", cause)
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Delegates to deleteAsync and discards the error detail: any failure Result becomes null.
     */
    override fun delete(id: String, businessId: String, onResult: (StoreHoliday?) -> Unit) {
        scope.launch {
            onResult(deleteAsync(id, businessId).getOrNull())
        }
    }

    /**
     * Delegates to retrieveAsync; a failure is reported as an empty list, so callers cannot tell
     * an error apart from a store with no holidays.
     */
    override fun retrieve(businessId: String, storeId: String, onResult: (List<StoreHoliday>) -> Unit) {
        scope.launch {
            onResult(retrieveAsync(businessId, storeId).getOrDefault(emptyList()))
        }
    }

    /**
     * Posts the request to the CREATE action and returns the decoded holiday, or a failure whose
     * ApiError tells whether the cause was the HTTP status, an empty or undecodable body, a
     * timeout or the network.
     */
    suspend fun createAsync(request: CreateStoreHolidayRequest): Result<StoreHoliday> {
        // Generated once per call and outside the try, so each invocation sends its own key; two
        // calls with the same request carry different keys.
        val key = IdempotencyKey.fresh()
        val tag = TAG; val op = "create"
        return try {
            val client = seldaroClient
            val endpoint = url("CREATE")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(json.encodeToString(CreateStoreHolidayRequest.serializer(), request))
            }
            val status = response.status.value
            // Reads the body through a capped reader; if that read fails, its failure is returned
            // unchanged and none of the checks below run.
            val text = readCappedResponseBody(response, tag, op)
                .getOrElse { return Result.failure(it) }
            // The status check comes before the blank check, so a 500 with an empty body becomes
            // the error built by apiErrorForErrorBody(500, "") rather than empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            // Only a 2xx reply reaches this check; a 200 with a whitespace-only body fails as
            // Server empty_response carrying status 200.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // Decoding has its own try, so a malformed 2xx body maps to decode_error with the real
            // status instead of reaching the outer network clauses. CancellationException is an
            // Exception, so it is rethrown first to keep it from being reported as a decode error.
            try {
                Result.success(json.decodeFromString(StoreHoliday.serializer(), text).also { SeldaroLogger.d(tag, "$op: success") })
            } catch (cause: kotlinx.coroutines.CancellationException) {
                throw cause
            } catch (cause: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${cause.message}", cause)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${cause.message}", status))
            }
        } catch (cause: kotlinx.coroutines.CancellationException) {
            throw cause
        } catch (cause: ResponseException) {
            Result.failure(apiErrorForResponseException(cause, tag, op))
        } catch (cause: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${cause.message}", cause)
            Result.failure(ApiError.Timeout(message = cause.message ?: "Request timed out", cause = cause))
        } catch (cause: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${cause.message}", cause)
            Result.failure(ApiError.Network("network_error", cause.message ?: "Network I/O error", cause))
        } catch (cause: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${cause.message}", cause)
            Result.failure(ApiError.Network("network_error", cause.message ?: "Network request failed", cause))
        }
    }

    /**
     * Identical to createAsync except for the UPDATE action and the request type, so the same
     * status, blank-body and decode ordering applies.
     */
    suspend fun updateAsync(request: UpdateStoreHolidayRequest): Result<StoreHoliday> {
        val key = IdempotencyKey.fresh()
        val tag = TAG; val op = "update"
        return try {
            val client = seldaroClient
            val endpoint = url("UPDATE")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(json.encodeToString(UpdateStoreHolidayRequest.serializer(), request))
            }
            val status = response.status.value
            val text = readCappedResponseBody(response, tag, op)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                Result.success(json.decodeFromString(StoreHoliday.serializer(), text).also { SeldaroLogger.d(tag, "$op: success") })
            } catch (cause: kotlinx.coroutines.CancellationException) {
                throw cause
            } catch (cause: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${cause.message}", cause)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${cause.message}", status))
            }
        } catch (cause: kotlinx.coroutines.CancellationException) {
            throw cause
        } catch (cause: ResponseException) {
            Result.failure(apiErrorForResponseException(cause, tag, op))
        } catch (cause: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${cause.message}", cause)
            Result.failure(ApiError.Timeout(message = cause.message ?: "Request timed out", cause = cause))
        } catch (cause: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${cause.message}", cause)
            Result.failure(ApiError.Network("network_error", cause.message ?: "Network I/O error", cause))
        } catch (cause: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${cause.message}", cause)
            Result.failure(ApiError.Network("network_error", cause.message ?: "Network request failed", cause))
        }
    }

    /**
     * Same pipeline as createAsync, with the body built from id and businessId and posted to the
     * DELETE action. The reply must decode as a single StoreHoliday, or the call fails with
     * decode_error.
     */
    suspend fun deleteAsync(id: String, businessId: String): Result<StoreHoliday> {
        val key = IdempotencyKey.fresh()
        val tag = TAG; val op = "delete"
        return try {
            val request = DeleteStoreHolidayRequest(id, businessId)
            val client = seldaroClient
            val endpoint = url("DELETE")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(json.encodeToString(DeleteStoreHolidayRequest.serializer(), request))
            }
            val status = response.status.value
            val text = readCappedResponseBody(response, tag, op)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                Result.success(json.decodeFromString(StoreHoliday.serializer(), text).also { SeldaroLogger.d(tag, "$op: success") })
            } catch (cause: kotlinx.coroutines.CancellationException) {
                throw cause
            } catch (cause: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${cause.message}", cause)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${cause.message}", status))
            }
        } catch (cause: kotlinx.coroutines.CancellationException) {
            throw cause
        } catch (cause: ResponseException) {
            Result.failure(apiErrorForResponseException(cause, tag, op))
        } catch (cause: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${cause.message}", cause)
            Result.failure(ApiError.Timeout(message = cause.message ?: "Request timed out", cause = cause))
        } catch (cause: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${cause.message}", cause)
            Result.failure(ApiError.Network("network_error", cause.message ?: "Network I/O error", cause))
        } catch (cause: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${cause.message}", cause)
            Result.failure(ApiError.Network("network_error", cause.message ?: "Network request failed", cause))
        }
    }

    /**
     * Fetches the holidays for a store. It is also sent as a POST with an Idempotency-Key, with
     * businessId and storeId in the JSON body rather than in the URL.
     */
    suspend fun retrieveAsync(businessId: String, storeId: String): Result<List<StoreHoliday>> {
        val key = IdempotencyKey.fresh()
        val tag = TAG; val op = "retrieve"
        return try {
            val request = RetrieveStoreHolidayRequest(businessId, storeId)
            val client = seldaroClient
            val endpoint = url("RETRIEVE")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(json.encodeToString(RetrieveStoreHolidayRequest.serializer(), request))
            }
            val status = response.status.value
            val text = readCappedResponseBody(response, tag, op)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // Expects a JSON array. An empty array decodes to an empty list and counts as
                // success, whereas an object or a literal null body becomes decode_error.
                Result.success(json.decodeFromString(ListSerializer(StoreHoliday.serializer()), text).also { SeldaroLogger.d(tag, "$op: success") })
            } catch (cause: kotlinx.coroutines.CancellationException) {
                throw cause
            } catch (cause: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${cause.message}", cause)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${cause.message}", status))
            }
        } catch (cause: kotlinx.coroutines.CancellationException) {
            throw cause
        } catch (cause: ResponseException) {
            Result.failure(apiErrorForResponseException(cause, tag, op))
        } catch (cause: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${cause.message}", cause)
            Result.failure(ApiError.Timeout(message = cause.message ?: "Request timed out", cause = cause))
        } catch (cause: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${cause.message}", cause)
            Result.failure(ApiError.Network("network_error", cause.message ?: "Network I/O error", cause))
        } catch (cause: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${cause.message}", cause)
            Result.failure(ApiError.Network("network_error", cause.message ?: "Network request failed", cause))
        }
    }

    /**
     * shared() asks the Koin root scope for a StoreHolidayNetwork, so a definition for it must be
     * registered before the first call; whether repeated calls get the same instance depends on
     * that definition.
     */
    companion object {
        /**
         * Log tag for the async methods; the callback methods pass the same text as a literal.
         */
        private const val TAG = "StoreHolidayNetwork"

        /**
         * Canonical accessor — resolves [StoreHolidayNetwork] from the Koin root scope.
         */
        fun shared(): StoreHolidayNetwork = KoinPlatform.getKoin().get<StoreHolidayNetwork>()
    }
}
