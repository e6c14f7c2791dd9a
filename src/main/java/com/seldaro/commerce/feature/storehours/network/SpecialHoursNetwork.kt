/*
 * Sends special-hours create, update, delete and retrieve calls as JSON POSTs, one endpoint per
 * action, and turns the replies into SpecialHours values. Each operation has a suspend form that
 * returns a Result, mapping every failure to an ApiError. Each also has a callback form that runs
 * on a private background scope and hands the caller a value, null or an empty list. The delete
 * and retrieve callbacks wrap their suspend forms, while the create and update callbacks carry
 * their own request code and report any failure as null, with no error details. All calls share
 * the scope, the json instance and the url helper, and each attaches an Idempotency-Key from
 * IdempotencyKey.fresh().
 */
package com.seldaro.commerce.feature.storehours.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.storehours.model.SpecialHours
import com.seldaro.commerce.feature.storehours.network.CreateSpecialHoursRequest
import com.seldaro.core.feature.storehours.network.RetrieveSpecialHoursRequest
import com.seldaro.core.feature.storehours.network.UpdateSpecialHoursRequest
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
import io.ktor.client.request.url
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
import kotlinx.serialization.json.Json

/** Ktor implementation of [ISpecialHoursNetwork] hitting `/api/store/special-hours/<ACTION>`. */
class SpecialHoursNetwork : ISpecialHoursNetwork {

    /**
     * Background scope for the callback methods. The SupervisorJob keeps one failed launch from
     * cancelling the others, and the logging handler receives any exception that escapes a launch,
     * for example one thrown by a caller's onResult in delete or retrieve.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("SpecialHoursNetwork"),
    )

    /**
     * One Json configuration encodes every request body and decodes every reply, so both
     * directions follow the same rules. It is internal, so the rest of the module can see it.
     */
    internal val json = AppJson.json

    /**
     * Builds the full endpoint by passing the fixed special-hours path and an action name such as
     * "CREATE" to the shared config. Every method here goes through it.
     */
    internal fun url(action: String) =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/store/special-hours/", action)

    /**
     * Callback form of create. It does not reuse createAsync: the body is read uncapped, a blank
     * body is checked before the status, and every failure becomes onResult(null) with no
     * ApiError.
     */
    override fun create(request: CreateSpecialHoursRequest, onResult: (SpecialHours?) -> Unit) {
        scope.launch {
            // Records that onResult has already received a decoded value. If the caller's callback
            // then throws, the catch below does not invoke it a second time with null.
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val endpoint = url("CREATE")
                val response = seldaroClient.post {
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(CreateSpecialHoursRequest.serializer(), request))
                }
                // Reads the entire body as text. There is no size cap here, unlike
                // readCappedResponseBody in the suspend forms.
                val payload = response.bodyAsText()
                // The blank check comes before the status check, so a blank reply with any status,
                // such as an empty 500, is reported through this branch.
                if (payload.isBlank()) {
                    SeldaroLogger.e(TAG, "create: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "create: success")
                // A non-blank error reply, such as a 404 with a JSON message, lands here. The body
                // is not passed on, so the caller only sees null.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // Decodes as nullable, so a literal JSON null body yields a delivered null. That
                // is indistinguishable to the caller from a failure.
                val decoded = json.decodeFromString<SpecialHours?>(payload)
                // Set before the callback runs, so an exception thrown inside onResult is logged
                // but not answered with a second callback.
                delivered = true
                onResult(decoded)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                SeldaroLogger.e(TAG, "create failed: ${cause.message}", cause)
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Callback form of update, with the same flow as create, including the blank-before-status
     * order and the delivered guard. It differs only in the UPDATE action and the request
     * serializer.
     */
    override fun update(request: UpdateSpecialHoursRequest, onResult: (SpecialHours?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val endpoint = url("UPDATE")
                val response = seldaroClient.post {
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(UpdateSpecialHoursRequest.serializer(), request))
                }
                val payload = response.bodyAsText()
                if (payload.isBlank()) {
                    SeldaroLogger.e(TAG, "update: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "update: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                val decoded = json.decodeFromString<SpecialHours?>(payload)
                delivered = true
                onResult(decoded)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                SeldaroLogger.e(TAG, "update failed: ${cause.message}", cause)
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Callback form of delete, built on deleteAsync. Any failure, whatever its ApiError, is
     * flattened to null.
     */
    override fun delete(
        id: String,
        businessId: String,
        onResult: (SpecialHours?) -> Unit,
    ) {
        scope.launch {
            onResult(deleteAsync(id, businessId).getOrNull())
        }
    }

    /**
     * Callback form of retrieve, built on retrieveAsync. A failure reaches the caller as an empty
     * list, the same value as a successful reply of "[]".
     */
    override fun retrieve(
        businessId: String,
        storeId: String,
        onResult: (List<SpecialHours>) -> Unit,
    ) {
        scope.launch {
            onResult(retrieveAsync(businessId, storeId).getOrDefault(emptyList()))
        }
    }

    /**
     * Every transport, HTTP and decode failure is returned as `Result.failure`.
     */
    suspend fun createAsync(request: CreateSpecialHoursRequest): Result<SpecialHours> {
        // The key is generated before the try, once per call. It is reused only for this single
        // request.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val operation = "create"
        return try {
            val endpoint = url("CREATE")
            val response = seldaroClient.post {
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(CreateSpecialHoursRequest.serializer(), request))
            }
            val status = response.status.value
            // If the capped read fails, its failure Result is returned unchanged through a
            // non-local return from the lambda. The status checks below are skipped.
            val payload = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            // The status is checked before blankness, so the error body, even an empty one, goes
            // to apiErrorForErrorBody. For example, a 404 produces apiErrorForErrorBody(404,
            // payload).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, payload))
            }
            // Reached only on a 2xx. A 204 with no body gives ApiError.Server with code
            // "empty_response" and httpCode 204.
            if (payload.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status))
            }
            // The inner try separates decode errors from transport errors, so a malformed 2xx body
            // is reported as a Server error with the real status rather than as a Network error.
            try {
                val decoded = json.decodeFromString<SpecialHours>(payload)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${cause.message}", cause)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${cause.message}", httpCode = status))
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: ResponseException) {
            Result.failure(apiErrorForResponseException(cause, tag, operation))
        } catch (cause: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${cause.message}", cause)
            Result.failure(ApiError.Timeout(message = cause.message ?: "Request timed out", cause = cause))
        } catch (cause: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${cause.message}", cause)
            Result.failure(ApiError.Network(code = "network_error", message = cause.message ?: "Network I/O error", cause = cause))
        } catch (cause: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${cause.message}", cause)
            Result.failure(ApiError.Network(code = "network_error", message = cause.message ?: "Network request failed", cause = cause))
        }
    }

    /**
     * Suspend form of update, with the same request, read, status, blank and decode sequence and
     * the same error mapping as createAsync. Only the action and the serializer change.
     */
    suspend fun updateAsync(request: UpdateSpecialHoursRequest): Result<SpecialHours> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val operation = "update"
        return try {
            val endpoint = url("UPDATE")
            val response = seldaroClient.post {
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(UpdateSpecialHoursRequest.serializer(), request))
            }
            val status = response.status.value
            val payload = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, payload))
            }
            if (payload.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status))
            }
            try {
                val decoded = json.decodeFromString<SpecialHours>(payload)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${cause.message}", cause)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${cause.message}", httpCode = status))
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: ResponseException) {
            Result.failure(apiErrorForResponseException(cause, tag, operation))
        } catch (cause: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${cause.message}", cause)
            Result.failure(ApiError.Timeout(message = cause.message ?: "Request timed out", cause = cause))
        } catch (cause: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${cause.message}", cause)
            Result.failure(ApiError.Network(code = "network_error", message = cause.message ?: "Network I/O error", cause = cause))
        } catch (cause: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${cause.message}", cause)
            Result.failure(ApiError.Network(code = "network_error", message = cause.message ?: "Network request failed", cause = cause))
        }
    }

    /**
     * Sends id and businessId wrapped in a DeleteSpecialHoursRequest to the DELETE action. It
     * expects the reply to decode as a single SpecialHours, so a 2xx with a blank body is reported
     * as an "empty_response" failure.
     */
    suspend fun deleteAsync(id: String, businessId: String): Result<SpecialHours> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val operation = "delete"
        return try {
            val requestBody = DeleteSpecialHoursRequest(id, businessId)
            val endpoint = url("DELETE")
            val response = seldaroClient.post {
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(DeleteSpecialHoursRequest.serializer(), requestBody))
            }
            val status = response.status.value
            val payload = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, payload))
            }
            if (payload.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status))
            }
            try {
                val decoded = json.decodeFromString<SpecialHours>(payload)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${cause.message}", cause)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${cause.message}", httpCode = status))
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: ResponseException) {
            Result.failure(apiErrorForResponseException(cause, tag, operation))
        } catch (cause: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${cause.message}", cause)
            Result.failure(ApiError.Timeout(message = cause.message ?: "Request timed out", cause = cause))
        } catch (cause: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${cause.message}", cause)
            Result.failure(ApiError.Network(code = "network_error", message = cause.message ?: "Network I/O error", cause = cause))
        } catch (cause: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${cause.message}", cause)
            Result.failure(ApiError.Network(code = "network_error", message = cause.message ?: "Network request failed", cause = cause))
        }
    }

    /**
     * Suspend form of retrieve, sent as a POST with a JSON body like the other actions. A body of
     * "[]" succeeds with an empty list, while a blank 2xx body fails with "empty_response".
     */
    suspend fun retrieveAsync(businessId: String, storeId: String): Result<List<SpecialHours>> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val operation = "retrieve"
        return try {
            val requestBody = RetrieveSpecialHoursRequest(businessId, storeId)
            val endpoint = url("RETRIEVE")
            val response = seldaroClient.post {
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(RetrieveSpecialHoursRequest.serializer(), requestBody))
            }
            val status = response.status.value
            val payload = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, payload))
            }
            if (payload.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status))
            }
            try {
                // Decodes into a MutableList and returns it typed as a read-only List. A body that
                // is a single object rather than an array fails here as "decode_error".
                val decoded = json.decodeFromString<MutableList<SpecialHours>>(payload)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${cause.message}", cause)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${cause.message}", httpCode = status))
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: ResponseException) {
            Result.failure(apiErrorForResponseException(cause, tag, operation))
        } catch (cause: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${cause.message}", cause)
            Result.failure(ApiError.Timeout(message = cause.message ?: "Request timed out", cause = cause))
        } catch (cause: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${cause.message}", cause)
            Result.failure(ApiError.Network(code = "network_error", message = cause.message ?: "Network I/O error", cause = cause))
        } catch (cause: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${cause.message}", cause)
            Result.failure(ApiError.Network(code = "network_error", message = cause.message ?: "Network request failed", cause = cause))
        }
    }

    companion object {
        /**
         * The single log tag shared by every method, including the suspend forms, which copy it
         * into a local.
         */
        private const val TAG = "SpecialHoursNetwork"

        /**
         * Returns the instance that SeldaroKoin resolves for this class. Whether every call
         * returns the same instance depends on that registration.
         */
        fun shared(): SpecialHoursNetwork = SeldaroKoin.get()
    }
}
