/*
 * Sends create, update, delete and retrieve calls for return policies to a REST backend as JSON
 * POSTs, each with a newly generated Idempotency-Key header, and decodes the reply into a
 * ReturnPolicy. Two families share the same request building: callback methods that launch on a
 * private coroutine scope and report a nullable policy, and suspend methods that return a Result
 * whose failure is an ApiError naming the cause. Both families build their address through url and
 * encode and decode through the shared AppJson instance. The callback methods turn every failure
 * into null, while the suspend methods keep error status, blank body, decode error, timeout and
 * I/O failure apart.
 */
package com.seldaro.commerce.feature.returnpolicy.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.returnpolicy.model.ReturnPolicy
import com.seldaro.core.feature.returnpolicy.network.CreateReturnPolicyRequest
import com.seldaro.core.feature.returnpolicy.network.RetrieveReturnPolicyRequest
import com.seldaro.core.feature.returnpolicy.network.UpdateReturnPolicyRequest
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * The class keeps no per-request state: concurrent calls on one instance share only the Json
 * configuration and the coroutine scope, and each request builds its own key, body and response
 * locally.
 */
class ReturnPolicyNetwork : IReturnPolicyNetwork {
    
    companion object {
        /**
         * Log tag for every message from this class; the suspend variants also pass it to the
         * shared body-reading and error-mapping helpers.
         */
        private const val TAG = "ReturnPolicyNetwork"

        /**
         * Resolves the instance from the global Koin container, so Koin must already be started
         * with a ReturnPolicyNetwork definition or the lookup throws. Whether repeated calls get
         * the same object depends on how that definition is registered.
         */
        fun shared(): ReturnPolicyNetwork {
            return KoinPlatform.getKoin().get<ReturnPolicyNetwork>()
        }
    }

    /** Shared configured [Json] — see [AppJson]. */
    internal val json: Json = AppJson.json

    // Use SupervisorJob to prevent child failures from cancelling the entire scope
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("ReturnPolicyNetwork"))
    
    /**
     * Returns at once and later calls onResult on a Dispatchers.Default worker thread, not the
     * caller's thread, so UI callers must switch threads themselves. onResult receives the decoded
     * policy for a non-blank 2xx reply, and null for a blank body, a non-2xx status, a decode
     * error or any thrown failure.
     */
    override fun create(request: CreateReturnPolicyRequest, onResult: (ReturnPolicy?) -> Unit) {
        scope.launch {
            // Set just before the success callback runs, so the catch block can tell a failure
            // thrown by the caller's onResult apart from a failure of the request itself.
            var delivered = false
            try {
                // A new key is made on every call, so calling create twice, even with an equal
                // request, sends two different keys.
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url(endpoint = "CREATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(body = json.encodeToString(request))
                }
                
                // The whole body is read as text with no size cap here, unlike the suspend
                // variants, which go through readCappedResponseBody.
                val responseBody = response.bodyAsText()
                
                // Checked before the status, so a blank reply ends in null for 2xx and non-2xx
                // alike, and this log line is the one written for a blank error response.
                if (responseBody.isBlank()) {
                    SeldaroLogger.e(TAG, "create: null response or payload")
                    onResult(null)
                    return@launch
                }
                
                // Written for any non-blank body before the status is known, so an HTTP error line
                // can follow it.
                SeldaroLogger.d(TAG, "create: success")
                
                // isSuccess covers 200 to 299; for example a 201 with a valid body is decoded and
                // delivered, while a 500 with a JSON error body logs "HTTP 500" and gives null.
                if (response.status.isSuccess()) {
                    // Decoded as nullable, so a body holding the JSON literal null is delivered as
                    // onResult(null) on the success path; malformed JSON throws here, before
                    // delivered is set, and ends in the catch with null.
                    val policy = json.decodeFromString<ReturnPolicy?>(responseBody)
                    delivered = true
                    onResult(policy)
                } else {
                    SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                    onResult(null)
                }
            } catch (e: Throwable) {
                // Cancellation of the scope or coroutine is rethrown, so a cancelled request makes
                // no callback.
                if (e is CancellationException) throw e
                // If onResult threw after a successful decode, the exception is rethrown to the
                // scope's exception handler instead of calling onResult a second time with null.
                if (delivered) throw e
                SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
                // Reached for transport, encoding and decoding failures, and also when onResult
                // threw in the non-2xx or blank branches, since delivered is still false there; in
                // that last case onResult is called again, this time with null.
                onResult(null)
            }
        }
    }
    
    /**
     * Same flow as create, posted to the UPDATE endpoint with the update request as the body.
     */
    override fun update(request: UpdateReturnPolicyRequest, onResult: (ReturnPolicy?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url(endpoint = "UPDATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(body = json.encodeToString(request))
                }
                
                val responseBody = response.bodyAsText()
                
                if (responseBody.isBlank()) {
                    SeldaroLogger.e(TAG, "update: null response or payload")
                    onResult(null)
                    return@launch
                }
                
                SeldaroLogger.d(TAG, "update: success")
                
                if (response.status.isSuccess()) {
                    val policy = json.decodeFromString<ReturnPolicy?>(responseBody)
                    delivered = true
                    onResult(policy)
                } else {
                    SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                    onResult(null)
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                if (delivered) throw e
                SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
                onResult(null)
            }
        }
    }
    
    /**
     * Same flow as create, but the body is built here from id and businessId instead of being
     * passed in, and the reply is decoded as a ReturnPolicy like the other operations.
     */
    override fun delete(id: String, businessId: String, onResult: (ReturnPolicy?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val request = DeleteReturnPolicyRequest(
                    id = id,
                    businessId = businessId
                )
                
                val response: HttpResponse = seldaroClient.post(url(endpoint = "DELETE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(body = json.encodeToString(request))
                }
                
                val responseBody = response.bodyAsText()
                
                if (responseBody.isBlank()) {
                    SeldaroLogger.e(TAG, "delete: null response or payload")
                    onResult(null)
                    return@launch
                }
                
                SeldaroLogger.d(TAG, "delete: success")
                
                if (response.status.isSuccess()) {
                    val policy = json.decodeFromString<ReturnPolicy?>(responseBody)
                    delivered = true
                    onResult(policy)
                } else {
                    SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                    onResult(null)
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                if (delivered) throw e
                SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
                onResult(null)
            }
        }
    }
    
    /**
     * Retrieval also goes out as a POST with a JSON body and a fresh Idempotency-Key, through the
     * same flow as create.
     */
    override fun retrieve(request: RetrieveReturnPolicyRequest, onResult: (ReturnPolicy?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url(endpoint = "RETRIEVE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(body = json.encodeToString(request))
                }
                
                val responseBody = response.bodyAsText()
                
                if (responseBody.isBlank()) {
                    SeldaroLogger.e(TAG, "retrieve: null response or payload")
                    onResult(null)
                    return@launch
                }
                
                SeldaroLogger.d(TAG, "retrieve: success")
                
                if (response.status.isSuccess()) {
                    val policy = json.decodeFromString<ReturnPolicy?>(responseBody)
                    delivered = true
                    onResult(policy)
                } else {
                    SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                    onResult(null)
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                if (delivered) throw e
                SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    /*
     * ================================================================
     *  SUSPEND variants — return Result<ReturnPolicy>, never a bare null,
     *  carrying a reason on every failure (HTTP status, blank body,
     *  decode error, timeout/I/O). CancellationException always propagates;
     *  anything else is mapped to a `Result.failure`.
     * ================================================================
     */

    suspend fun createAsync(
        request: CreateReturnPolicyRequest,
    ): Result<ReturnPolicy> {
        // Operation label used in every log message and passed to readCappedResponseBody and
        // apiErrorForResponseException so their output names the call.
        val op = "create"
        return try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(url(endpoint = "CREATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(request))
            }

            // The status is taken before the body is read, so it is available for every error
            // built below, including the decode_error for a 2xx reply.
            val status = response.status.value
            // Reads the body through the shared capped reader, which hands back a Result; a
            // failure there is returned unchanged as this call's failure.
            val bodyResult = response.readCappedResponseBody(TAG, op)
            // The return inside let leaves createAsync itself, not just the lambda, because let is
            // inline; getOrThrow on the next line therefore only ever sees a success.
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val responseBody = bodyResult.getOrThrow()

            // Status is checked before blankness, the reverse of the callback create: a 404 with
            // an empty body goes to apiErrorForErrorBody(404, "") rather than to empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseBody))
            }

            // Only a 2xx reply reaches this check; for example a 204 with no body becomes
            // ApiError.Server with code empty_response and httpCode 204.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }

            // Decoded as a non-null ReturnPolicy, so unlike the callback variant a JSON null body
            // fails here and becomes a decode_error instead of a success.
            try {
                val result = json.decodeFromString<ReturnPolicy>(responseBody)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(result)
            } catch (e: CancellationException) {
                // Caught before Exception because kotlinx CancellationException is itself an
                // Exception subtype, and a cancellation during decoding must not become a
                // decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                // Surface the raw decode error as a debug aid.
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Must stay the first clause: each later one, Throwable above all, would otherwise
            // catch cancellation and return a failure from a cancelled coroutine.
            throw e
        } catch (e: ResponseException) {
            // Only reached if the shared client throws on error statuses; the mapper receives TAG
            // and op, and no log line is written in this clause.
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            // Placed ahead of the IOException clause, so a request timeout is reported as
            // ApiError.Timeout even where the Ktor timeout type is an I/O exception subtype.
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Other I/O failures that the timeout clause did not match are reported as
            // ApiError.Network with code network_error, using the exception's message or a fixed
            // fallback when it has none.
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            // This catch-all also covers failures that are not network related, such as request
            // encoding or the SeldaroConfig lookup in url. All of them are reported as
            // ApiError.Network with code network_error.
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

    /**
     * Same steps and error mapping as createAsync, posted to the UPDATE endpoint with the update
     * request as the body.
     */
    suspend fun updateAsync(
        request: UpdateReturnPolicyRequest,
    ): Result<ReturnPolicy> {
        val op = "update"
        return try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(url(endpoint = "UPDATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(request))
            }

            val status = response.status.value
            val bodyResult = response.readCappedResponseBody(TAG, op)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val responseBody = bodyResult.getOrThrow()

            // A non-2xx reply is mapped from its body by apiErrorForErrorBody before any blank
            // check, so an empty error body still yields a status-based failure.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseBody))
            }

            if (responseBody.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }

            try {
                // A 2xx body that is JSON null, an empty object missing required fields or any
                // malformed text ends in the decode_error branch below, carrying the 2xx status.
                val result = json.decodeFromString<ReturnPolicy>(responseBody)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                // Surface the raw decode error as a debug aid.
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

    /**
     * Same steps as createAsync; a successful reply must still decode to a ReturnPolicy, so a
     * blank 2xx delete is an empty_response failure, not a success.
     */
    suspend fun deleteAsync(
        id: String,
        businessId: String,
    ): Result<ReturnPolicy> {
        val op = "delete"
        return try {
            val idempotencyKey = IdempotencyKey.fresh()
            // Built inside the try, so a failure while constructing or encoding it becomes a
            // network_error failure through the last clause.
            val request = DeleteReturnPolicyRequest(id = id, businessId = businessId)
            val response: HttpResponse = seldaroClient.post(url(endpoint = "DELETE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(request))
            }

            val status = response.status.value
            val bodyResult = response.readCappedResponseBody(TAG, op)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val responseBody = bodyResult.getOrThrow()

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseBody))
            }

            if (responseBody.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }

            try {
                val result = json.decodeFromString<ReturnPolicy>(responseBody)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                // Surface the raw decode error as a debug aid.
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

    /**
     * Same steps and error mapping as createAsync against the RETRIEVE endpoint, still sent as a
     * POST carrying a fresh Idempotency-Key.
     */
    suspend fun retrieveAsync(
        request: RetrieveReturnPolicyRequest,
    ): Result<ReturnPolicy> {
        val op = "retrieve"
        return try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(url(endpoint = "RETRIEVE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(request))
            }

            val status = response.status.value
            val bodyResult = response.readCappedResponseBody(TAG, op)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val responseBody = bodyResult.getOrThrow()

            // A not-found or other error status is never a success here; the retrieve result is
            // whatever ApiError apiErrorForErrorBody builds from the status and body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseBody))
            }

            if (responseBody.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }

            // Only this decode is guarded by the inner try, so a decode failure keeps its 2xx
            // status as httpCode instead of falling through to network_error.
            try {
                val result = json.decodeFromString<ReturnPolicy>(responseBody)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                // Surface the raw decode error as a debug aid.
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so the caller's coroutine sees the cancellation rather than a Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            // The exception is kept as the cause, and the Ktor message is used when present, with
            // a fixed text otherwise.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

    /**
     * The endpoint names CREATE, UPDATE, DELETE and RETRIEVE are passed to SeldaroConfig together
     * with the shared base path. The config is read on every call, not cached.
     */
    internal fun url(endpoint: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/return/policy/", endpoint)
}
