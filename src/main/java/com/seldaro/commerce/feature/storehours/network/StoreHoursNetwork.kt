/*
 * Sends store-hours create, update, delete and retrieve calls as JSON POSTs to one REST path,
 * picking the action by name, and decodes each reply into StoreHours. Each operation comes in two
 * forms. The callback form launches on a class-owned supervisor scope and hands the caller a
 * StoreHours or null. The suspending form returns a Result that carries a typed ApiError on
 * failure. Both forms build the URL through url, attach a fresh idempotency key, encode with the
 * shared json instance and rethrow coroutine cancellation instead of reporting it, but only the
 * suspending form keeps the reason a call failed.
 */
package com.seldaro.commerce.feature.storehours.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.storehours.model.StoreHours
import com.seldaro.core.feature.storehours.network.CreateStoreHoursRequest
import com.seldaro.core.feature.storehours.network.RetrieveStoreHoursRequest
import com.seldaro.core.feature.storehours.network.UpdateStoreHoursRequest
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
import io.ktor.client.statement.HttpResponse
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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Holds no per-call state: each operation reads only json, scope and TAG, so one instance can
 * serve concurrent calls from both API forms.
 */
class StoreHoursNetwork : IStoreHoursNetwork {
    @PublishedApi
    internal val json: Json = AppJson.json

    /** Process-scoped; uncaught failures are logged by the exception handler. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    /**
     * Joins the store-hours base path with an action name such as "CREATE" or "RETRIEVE" through
     * the shared config; all eight operations differ mainly in this action string and the request
     * serializer.
     */
    @PublishedApi
    internal fun url(action: String): String = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/hours/", action)

    /**
     * onResult is called from a coroutine on Dispatchers.Default, not on the caller's thread. It
     * receives null for a blank body, a non-2xx status or a thrown error, and otherwise the
     * decoded value.
     */
    override fun create(request: CreateStoreHoursRequest, onResult: (StoreHours?) -> Unit) {
        scope.launch {
            // Set just before the decoded value is handed over, so if onResult itself throws, the
            // catch below logs the error but does not call onResult again with null.
            var delivered = false
            // The catch rethrows cancellation so the launched coroutine ends without a callback;
            // every other error is logged and turned into onResult(null) unless a decoded value
            // was already delivered.
            try {
                val key = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url("CREATE")) {
                    contentType(ContentType.Application.Json); header("Idempotency-Key", key)
                    setBody(json.encodeToString(CreateStoreHoursRequest.serializer(), request))
                }
                // Reads the full body with no size cap, unlike the suspending form, which goes
                // through readCappedResponseBody.
                val body = response.bodyAsText()
                // The blank check comes before the status check: a 500 with an empty body ends
                // here, while a 500 with a JSON error body falls through to the status check; both
                // give null.
                if (body.isBlank()) { SeldaroLogger.e(TAG, "create: null response or payload"); onResult(null); return@launch }
                SeldaroLogger.d(TAG, "create: success")
                if (!response.status.isSuccess()) { SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}"); onResult(null); return@launch }
                // Decodes as nullable, so a literal JSON null body counts as delivered and reaches
                // onResult as null; malformed JSON throws and the catch reports null instead.
                json.decodeFromString<StoreHours?>(body).let { delivered = true; onResult(it) }
            } catch (e: Throwable) { if (e is CancellationException) throw e; SeldaroLogger.e(TAG, "create failed: ${e.message}", e); if (!delivered) onResult(null) }
        }
    }

    /**
     * Same flow as create; only the "UPDATE" action and the UpdateStoreHoursRequest serializer
     * differ.
     */
    override fun update(request: UpdateStoreHoursRequest, onResult: (StoreHours?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val key = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url("UPDATE")) {
                    contentType(ContentType.Application.Json); header("Idempotency-Key", key)
                    setBody(json.encodeToString(UpdateStoreHoursRequest.serializer(), request))
                }
                val body = response.bodyAsText()
                if (body.isBlank()) { SeldaroLogger.e(TAG, "update: null response or payload"); onResult(null); return@launch }
                SeldaroLogger.d(TAG, "update: success")
                if (!response.status.isSuccess()) { SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}"); onResult(null); return@launch }
                json.decodeFromString<StoreHours?>(body).let { delivered = true; onResult(it) }
            } catch (e: Throwable) { if (e is CancellationException) throw e; SeldaroLogger.e(TAG, "update failed: ${e.message}", e); if (!delivered) onResult(null) }
        }
    }

    /**
     * Same flow as create, but the caller passes raw identifiers and the request body is assembled
     * here.
     */
    override fun delete(id: String, businessId: String, onResult: (StoreHours?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val key = IdempotencyKey.fresh()
                // Built inside the try, so any failure while building or encoding it is also
                // reported as onResult(null).
                val request = DeleteStoreHoursRequest(id, businessId)
                val response: HttpResponse = seldaroClient.post(url("DELETE")) {
                    contentType(ContentType.Application.Json); header("Idempotency-Key", key)
                    setBody(json.encodeToString(DeleteStoreHoursRequest.serializer(), request))
                }
                val body = response.bodyAsText()
                if (body.isBlank()) { SeldaroLogger.e(TAG, "delete: null response or payload"); onResult(null); return@launch }
                SeldaroLogger.d(TAG, "delete: success")
                if (!response.status.isSuccess()) { SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}"); onResult(null); return@launch }
                json.decodeFromString<StoreHours?>(body).let { delivered = true; onResult(it) }
            } catch (e: Throwable) { if (e is CancellationException) throw e; SeldaroLogger.e(TAG, "delete failed: ${e.message}", e); if (!delivered) onResult(null) }
        }
    }

    /**
     * Also a POST with a JSON body and an idempotency key, even though it only reads; the server
     * decides what to return from the RetrieveStoreHoursRequest.
     */
    override fun retrieve(request: RetrieveStoreHoursRequest, onResult: (StoreHours?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val key = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url("RETRIEVE")) {
                    contentType(ContentType.Application.Json); header("Idempotency-Key", key)
                    setBody(json.encodeToString(RetrieveStoreHoursRequest.serializer(), request))
                }
                val body = response.bodyAsText()
                if (body.isBlank()) { SeldaroLogger.e(TAG, "retrieve: null response or payload"); onResult(null); return@launch }
                SeldaroLogger.d(TAG, "retrieve: success")
                if (!response.status.isSuccess()) { SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}"); onResult(null); return@launch }
                json.decodeFromString<StoreHours?>(body).let { delivered = true; onResult(it) }
            } catch (e: Throwable) { if (e is CancellationException) throw e; SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e); if (!delivered) onResult(null) }
        }
    }

    // region — Result-returning API
    @Suppress("DuplicatedCode")
    suspend fun createAsync(request: CreateStoreHoursRequest): Result<StoreHours> {
        // Result-returning create: success holds a non-null StoreHours, and failure holds an
        // ApiError built from the status, the body or the exception type. op labels the log lines
        // and is passed to the shared helpers.
        val op = "create"
        // Generated before the try, once per call: two calls with identical requests still send
        // different keys.
        val key = IdempotencyKey.fresh()
        return try {
            val response: HttpResponse = seldaroClient.post(url("CREATE")) {
                contentType(ContentType.Application.Json); header("Idempotency-Key", key)
                setBody(json.encodeToString(CreateStoreHoursRequest.serializer(), request))
            }
            val httpStatus = response.status.value
            // getOrElse is inline, so this return leaves createAsync itself with the helper's
            // failure, for example when the body is too large to read.
            val body = response.readCappedResponseBody(TAG, op).getOrElse { return Result.failure(it) }
            // Status is checked before blankness here, the reverse of the callback form: a 404
            // with an empty body becomes apiErrorForErrorBody(404, "") rather than an
            // empty_response error.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, body))
            }
            // Only reached for a 2xx: for example, 204 with no body gives ApiError.Server with
            // code "empty_response" and httpStatus 204.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpStatus))
            }
            // Inner try keeps decode failures apart from transport failures. CancellationException
            // is an Exception, so it is caught and rethrown first; otherwise the next clause would
            // turn it into a decode_error.
            try {
                val result = json.decodeFromString<StoreHours>(body)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(result)
            } catch (e: CancellationException) {
                // The rethrow keeps cancellation from being turned into a decode_error result.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                // A malformed 2xx body, or JSON null for this non-null type, becomes a
                // decode_error tagged with the real status, such as 200.
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpStatus))
            }
        } catch (e: CancellationException) {
            // Rethrown before the broader clauses below, since the final Throwable clause would
            // otherwise swallow cancellation as a network error.
            throw e
        } catch (e: ResponseException) {
            // Ktor's ResponseException carries the response, so the shared helper builds the
            // ApiError from it instead of from a body read here.
            Result.failure(e.apiErrorForResponseException(TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's HttpRequestTimeoutException extends IOException, so this clause must stay
            // above the IOException one or timeouts would be reported as plain network errors.
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            // Covers connection and read failures; the message falls back to fixed text when the
            // exception has none.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            // Catch-all for anything else, such as an encoding error before the request was sent,
            // which is also reported as a network_error.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same steps and error mapping as createAsync, with the "UPDATE" action and the
     * UpdateStoreHoursRequest serializer.
     */
    @Suppress("DuplicatedCode")
    suspend fun updateAsync(request: UpdateStoreHoursRequest): Result<StoreHours> {
        val op = "update"
        val key = IdempotencyKey.fresh()
        return try {
            val response: HttpResponse = seldaroClient.post(url("UPDATE")) {
                contentType(ContentType.Application.Json); header("Idempotency-Key", key)
                setBody(json.encodeToString(UpdateStoreHoursRequest.serializer(), request))
            }
            val httpStatus = response.status.value
            val body = response.readCappedResponseBody(TAG, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpStatus))
            }
            try {
                val result = json.decodeFromString<StoreHours>(body)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpStatus))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same steps as createAsync with the "DELETE" action; the request is built from id and
     * businessId inside the try, so a failure there becomes a network_error result.
     */
    @Suppress("DuplicatedCode")
    suspend fun deleteAsync(id: String, businessId: String): Result<StoreHours> {
        val op = "delete"
        val key = IdempotencyKey.fresh()
        return try {
            val request = DeleteStoreHoursRequest(id, businessId)
            val response: HttpResponse = seldaroClient.post(url("DELETE")) {
                contentType(ContentType.Application.Json); header("Idempotency-Key", key)
                setBody(json.encodeToString(DeleteStoreHoursRequest.serializer(), request))
            }
            val httpStatus = response.status.value
            val body = response.readCappedResponseBody(TAG, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpStatus))
            }
            try {
                val result = json.decodeFromString<StoreHours>(body)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpStatus))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same steps as createAsync with the "RETRIEVE" action; a successful result always holds a
     * decoded, non-null StoreHours.
     */
    @Suppress("DuplicatedCode")
    suspend fun retrieveAsync(request: RetrieveStoreHoursRequest): Result<StoreHours> {
        val op = "retrieve"
        val key = IdempotencyKey.fresh()
        return try {
            val response: HttpResponse = seldaroClient.post(url("RETRIEVE")) {
                contentType(ContentType.Application.Json); header("Idempotency-Key", key)
                setBody(json.encodeToString(RetrieveStoreHoursRequest.serializer(), request))
            }
            val httpStatus = response.status.value
            val body = response.readCappedResponseBody(TAG, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpStatus))
            }
            try {
                val result = json.decodeFromString<StoreHours>(body)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpStatus))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
    // endregion

    companion object {
        /**
         * Used for every log line here and given to the scope's logging exception handler, so
         * failures from both API forms share one tag.
         */
        private const val TAG = "StoreHoursNetwork"
        /**
         * Resolves the instance from the Koin container instead of constructing it, so callers get
         * whatever instance that definition provides.
         */
        fun shared(): StoreHoursNetwork = SeldaroKoin.get<StoreHoursNetwork>()
    }
}
