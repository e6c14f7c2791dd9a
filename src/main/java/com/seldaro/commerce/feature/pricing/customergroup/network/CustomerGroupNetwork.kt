/*
 * Sends customer-group create, update, delete and retrieve calls to the pricing REST API as JSON
 * POSTs, each with a fresh Idempotency-Key header. Every action comes in two forms. The callback
 * form runs on a private coroutine scope and reports a decoded value or null to onResult. The
 * suspend form returns a Result whose failures are ApiError values. Both forms build the endpoint
 * with url(action) and encode and decode with the shared json instance. Callers reach the instance
 * through the Koin-backed shared() accessor.
 */
package com.seldaro.commerce.feature.pricing.customergroup.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.pricing.model.CustomerGroup
import com.seldaro.core.feature.pricing.network.CreateCustomerGroupRequest
import com.seldaro.core.feature.pricing.network.RetrieveCustomerGroupRequest
import com.seldaro.core.feature.pricing.network.UpdateCustomerGroupRequest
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
import org.koin.mp.KoinPlatform

/**
 * Has no mutable per-call state: each method builds its own request and key, so calls on one
 * instance can run concurrently.
 */
class CustomerGroupNetwork : ICustomerGroupNetwork {

    /**
     * SupervisorJob keeps one failing launch from cancelling its siblings. Anything rethrown from
     * a launch reaches the logging handler under TAG. With Dispatchers.Default, onResult callbacks
     * run on a background thread, not the caller's.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler(TAG)
    )

    /**
     * One Json configuration is used for both request encoding and response decoding, so field
     * naming rules match in both directions.
     */
    internal val json = AppJson.json

    /**
     * Joins the fixed customer-group path with an action name such as "CREATE" through the
     * configured REST endpoint builder. The upper-case action strings used below must match what
     * the server routes on.
     */
    internal fun url(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/pricing/customer-group/",
            action
        )

    /**
     * Returns at once; the outcome arrives later through onResult. It gets null for a blank body,
     * a non-2xx status, a thrown request or read error, or a decode failure. A JSON null body also
     * yields null.
     */
    override fun create(request: CreateCustomerGroupRequest, onResult: (CustomerGroup?) -> Unit) {
        scope.launch {
            // Becomes true only after decoding succeeds, just before onResult runs. An exception
            // thrown by the caller's own callback then goes to the scope's handler instead of
            // triggering a second onResult(null).
            var delivered = false
            runCatching {
                // Generated inside the launch, so each call sends its own key.
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url("CREATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(request))
                }
                val body = response.bodyAsText()
                // Blankness is checked before the status. For example, a 500 with an empty body
                // takes this branch and logs the payload message rather than the HTTP code.
                if (body.isNullOrBlank()) {
                    SeldaroLogger.e(TAG, "create: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "create: success")
                // For example, a 404 with a JSON error body passes the blank check, then lands
                // here and reports null; the error body itself is discarded.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // The type is nullable, so a literal "null" body decodes to null and is delivered
                // as a normal result. A malformed body throws before delivered is set, so
                // onFailure reports null.
                onResult(json.decodeFromString<CustomerGroup?>(body).also { delivered = true })
            }.onFailure { cause ->
                if (cause is CancellationException || delivered) throw cause
                // Reached for non-cancellation failures that happen before delivery, such as a
                // network error, a body read error or a decode error.
                SeldaroLogger.e(TAG, "create failed: ${cause.message}", cause)
                onResult(null)
            }
        }
    }

    /**
     * Follows create step for step against the UPDATE action, with the same null-on-failure rules
     * and the same single-delivery guard.
     */
    override fun update(request: UpdateCustomerGroupRequest, onResult: (CustomerGroup?) -> Unit) {
        scope.launch {
            var delivered = false
            runCatching {
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url("UPDATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(request))
                }
                val body = response.bodyAsText()
                if (body.isNullOrBlank()) {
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
                onResult(json.decodeFromString<CustomerGroup?>(body).also { delivered = true })
            }.onFailure { cause ->
                if (cause is CancellationException || delivered) throw cause
                SeldaroLogger.e(TAG, "update failed: ${cause.message}", cause)
                onResult(null)
            }
        }
    }

    /**
     * Wraps the two identifiers in a DeleteCustomerGroupRequest body. The response is decoded as a
     * single nullable CustomerGroup, as in create.
     */
    override fun delete(id: String, businessId: String, onResult: (CustomerGroup?) -> Unit) {
        scope.launch {
            var delivered = false
            runCatching {
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url("DELETE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(DeleteCustomerGroupRequest(id, businessId)))
                }
                val body = response.bodyAsText()
                if (body.isNullOrBlank()) {
                    SeldaroLogger.e(TAG, "delete: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "delete: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                onResult(json.decodeFromString<CustomerGroup?>(body).also { delivered = true })
            }.onFailure { cause ->
                if (cause is CancellationException || delivered) throw cause
                SeldaroLogger.e(TAG, "delete failed: ${cause.message}", cause)
                onResult(null)
            }
        }
    }

    /**
     * Same flow as create, but the body is decoded as a nullable list. So "[]" gives an empty
     * list, while "null" gives null, just as a failure would.
     */
    override fun retrieve(request: RetrieveCustomerGroupRequest, onResult: (List<CustomerGroup>?) -> Unit) {
        scope.launch {
            var delivered = false
            runCatching {
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url("RETRIEVE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(request))
                }
                val body = response.bodyAsText()
                if (body.isNullOrBlank()) {
                    SeldaroLogger.e(TAG, "retrieve: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "retrieve: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                onResult(json.decodeFromString<List<CustomerGroup>?>(body).also { delivered = true })
            }.onFailure { cause ->
                if (cause is CancellationException || delivered) throw cause
                SeldaroLogger.e(TAG, "retrieve failed: ${cause.message}", cause)
                onResult(null)
            }
        }
    }

    /**
     * Maps every outcome into a Result and rethrows only cancellation. The response body is read
     * through the capped reader before the status is looked at, so error bodies are available for
     * apiErrorForErrorBody.
     */
    suspend fun createAsync(request: CreateCustomerGroupRequest): Result<CustomerGroup> {
        // Created before the try, once per call. Nothing here retries, so each call sends exactly
        // one request with one key.
        val idempotencyKey = IdempotencyKey.fresh()
        val op = "create"
        return try {
            val response: HttpResponse = seldaroClient.post(url("CREATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(request))
            }
            // Captured up front so the empty-response and decode-error paths can report the
            // status.
            val status = response.status.value
            // A failed capped read is passed on as is.
            val body = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                // A non-2xx status becomes whatever ApiError the shared mapper derives from the
                // status and the already-read body.
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            val payload = body
            // A 2xx with a blank body, for example a 204, is a failure here rather than a success.
            // The callback form would report it as null.
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // Decodes to a non-null type, so a literal "null" body throws and becomes
                // decode_error instead of a success.
                Result.success(json.decodeFromString<CustomerGroup>(payload).also {
                    SeldaroLogger.d(TAG, "$op: success")
                })
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${cause.message}", cause)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${cause.message}", status))
            }
        } catch (cause: CancellationException) {
            // Rethrowing keeps structured cancellation working for the calling coroutine; every
            // other outcome is returned as a value.
            throw cause
        } catch (cause: ResponseException) {
            // A ResponseException raised by the client call itself is turned into an ApiError by
            // the shared mapper, which also receives TAG and op.
            Result.failure(apiErrorForResponseException(cause, TAG, op))
        } catch (cause: HttpRequestTimeoutException) {
            // Placed ahead of the IOException clause, so a timeout that is also an IOException is
            // still reported as Timeout rather than Network.
            SeldaroLogger.e(TAG, "$op timed out: ${cause.message}", cause)
            Result.failure(ApiError.Timeout(message = cause.message ?: "Request timed out", cause = cause))
        } catch (cause: IOException) {
            // Connection and stream failures become Network with code network_error; the message
            // falls back to a fixed text when the cause has none.
            SeldaroLogger.e(TAG, "$op I/O error: ${cause.message}", cause)
            Result.failure(ApiError.Network("network_error", cause.message ?: "Network I/O error", cause))
        } catch (cause: Throwable) {
            // Catch-all for anything else, including serialization errors while encoding the
            // request. It also reports these as Network with the same code.
            SeldaroLogger.e(TAG, "$op failed: ${cause.message}", cause)
            Result.failure(ApiError.Network("network_error", cause.message ?: "Network request failed", cause))
        }
    }

    /**
     * Mirrors createAsync against the UPDATE action, with identical error mapping and cancellation
     * handling.
     */
    suspend fun updateAsync(request: UpdateCustomerGroupRequest): Result<CustomerGroup> {
        val idempotencyKey = IdempotencyKey.fresh()
        val op = "update"
        return try {
            val response: HttpResponse = seldaroClient.post(url("UPDATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(request))
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            val payload = body
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                Result.success(json.decodeFromString<CustomerGroup>(payload).also {
                    SeldaroLogger.d(TAG, "$op: success")
                })
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${cause.message}", cause)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${cause.message}", status))
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: ResponseException) {
            Result.failure(apiErrorForResponseException(cause, TAG, op))
        } catch (cause: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${cause.message}", cause)
            Result.failure(ApiError.Timeout(message = cause.message ?: "Request timed out", cause = cause))
        } catch (cause: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${cause.message}", cause)
            Result.failure(ApiError.Network("network_error", cause.message ?: "Network I/O error", cause))
        } catch (cause: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${cause.message}", cause)
            Result.failure(ApiError.Network("network_error", cause.message ?: "Network request failed", cause))
        }
    }

    /**
     * Mirrors createAsync for the DELETE action; the decoded CustomerGroup is whatever the server
     * returns for the deleted group.
     */
    suspend fun deleteAsync(id: String, businessId: String): Result<CustomerGroup> {
        val idempotencyKey = IdempotencyKey.fresh()
        val op = "delete"
        return try {
            // Built inside the try, so a failure while constructing or encoding it is caught and
            // returned as Network, not thrown.
            val request = DeleteCustomerGroupRequest(id, businessId)
            val response: HttpResponse = seldaroClient.post(url("DELETE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(request))
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            val payload = body
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                Result.success(json.decodeFromString<CustomerGroup>(payload).also {
                    SeldaroLogger.d(TAG, "$op: success")
                })
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${cause.message}", cause)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${cause.message}", status))
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: ResponseException) {
            Result.failure(apiErrorForResponseException(cause, TAG, op))
        } catch (cause: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${cause.message}", cause)
            Result.failure(ApiError.Timeout(message = cause.message ?: "Request timed out", cause = cause))
        } catch (cause: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${cause.message}", cause)
            Result.failure(ApiError.Network("network_error", cause.message ?: "Network I/O error", cause))
        } catch (cause: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${cause.message}", cause)
            Result.failure(ApiError.Network("network_error", cause.message ?: "Network request failed", cause))
        }
    }

    /**
     * Mirrors createAsync but decodes a non-null list. "[]" succeeds with an empty list, and
     * "null" fails with decode_error.
     */
    suspend fun retrieveAsync(request: RetrieveCustomerGroupRequest): Result<List<CustomerGroup>> {
        val idempotencyKey = IdempotencyKey.fresh()
        val op = "retrieve"
        return try {
            val response: HttpResponse = seldaroClient.post(url("RETRIEVE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(request))
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            val payload = body
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // An empty list is a success, distinct from the blank-body failure above.
                Result.success(json.decodeFromString<List<CustomerGroup>>(payload).also {
                    SeldaroLogger.d(TAG, "$op: success")
                })
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${cause.message}", cause)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${cause.message}", status))
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: ResponseException) {
            Result.failure(apiErrorForResponseException(cause, TAG, op))
        } catch (cause: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${cause.message}", cause)
            Result.failure(ApiError.Timeout(message = cause.message ?: "Request timed out", cause = cause))
        } catch (cause: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${cause.message}", cause)
            Result.failure(ApiError.Network("network_error", cause.message ?: "Network I/O error", cause))
        } catch (cause: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${cause.message}", cause)
            Result.failure(ApiError.Network("network_error", cause.message ?: "Network request failed", cause))
        }
    }

    companion object {
        /**
         * Used for every log line and as the exception handler's label, so all entries from this
         * class group together.
         */
        private const val TAG = "CustomerGroupNetwork"

        /**
         * Asks the global Koin container for this type; it throws if no definition has been
         * registered. Whether repeated calls share one instance depends on that definition.
         */
        fun shared(): CustomerGroupNetwork = KoinPlatform.getKoin().get()
    }
}
