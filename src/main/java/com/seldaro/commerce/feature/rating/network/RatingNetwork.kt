/*
 * Sends rating requests (create, update, retrieve, delete and summary) as JSON POSTs to the
 * configured `/api/rating/` endpoint through the shared seldaroClient, each with an
 * Idempotency-Key header. The operation is chosen by the name string passed to
 * getRestApiEndPointFor with the path, such as CREATE_RATING or GET_RATING_SUMMARY. The class
 * offers three styles of result. The run* suspend functions pass a decoded body or null to a
 * callback. The *Async suspend functions return a Result holding the body or an ApiError. The
 * IRatingNetwork overrides launch the *Async functions on a private supervisor scope and call back
 * only on success. Calls share no mutable state: each builds its own key, URL and response
 * handling.
 */
package com.seldaro.commerce.feature.rating.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.rating.network.CreateRatingRequest
import com.seldaro.core.feature.rating.network.CreateRatingResponse
import com.seldaro.core.feature.rating.network.DeleteRatingRequest
import com.seldaro.core.feature.rating.network.DeleteRatingResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import com.seldaro.core.feature.rating.network.UpdateRatingRequest
import com.seldaro.core.feature.rating.network.UpdateRatingResponse
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.rating.network.GetRatingSummaryRequest
import com.seldaro.core.feature.rating.network.GetRatingSummaryResponse
import com.seldaro.core.feature.rating.network.RetrieveRatingRequest
import com.seldaro.core.feature.rating.network.RetrieveRatingResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Ktor calls for the rating endpoints. Both calls POST JSON to `/api/rating/`
 * with a fresh `Idempotency-Key` header and report the decoded response, or
 * null on any failure, through `onResult`.
 */
class RatingNetwork(val json: Json = AppJson.json) : IRatingNetwork {

    /**
     * Posts the create request and reports through onResult. It passes null for a blank body, a
     * non-2xx status or a thrown failure, and otherwise the decoded response. Cancellation is
     * rethrown without calling onResult.
     */
    suspend fun runCreate(
        request: CreateRatingRequest,
        onResult: (CreateRatingResponse?) -> Unit,
    ) {
        // Set just before onResult receives the decoded value. An exception thrown by the callback
        // itself is then rethrown by the catch below instead of producing a second, null callback.
        // A decode failure throws before the flag is set, so it ends in onResult(null).
        var delivered = false
        try {
            // Builds the URL from the path plus the operation name. It sits inside the try, so a
            // failure here is logged and reported as null.
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/rating/",
                "CREATE_RATING",
            )
            // A new key is made on every call, so calling runCreate again for the same rating
            // sends a different key.
            val key = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            // Reads the whole body as text before any status check; both the blank test and the
            // decode use this string.
            val raw = response.bodyAsText()
            // A blank body ends the call with null before the status is examined. A 4xx or 5xx
            // with an empty body is therefore logged under this message rather than the HTTP one.
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "create: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "create: success")
            // Only 2xx statuses reach decoding. For example, a 404 with a JSON error body logs
            // "create: HTTP 404" and yields null.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a literal JSON null body decode to null. That null is
            // then delivered with delivered set, just like a real response.
            json.decodeFromString(CreateRatingResponse.serializer().nullable, raw).let { delivered = true; onResult(it) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine stops. It is caught ahead of
            // Throwable because otherwise it would be turned into onResult(null).
            throw e
        } catch (e: Throwable) {
            // Anything thrown from inside onResult after a successful decode goes back to the
            // caller unchanged.
            if (delivered) throw e
            SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same flow as runCreate, with the DELETE_RATING operation name and DeleteRatingResponse. It
     * also sends a POST rather than the HTTP DELETE method.
     */
    suspend fun runDelete(
        request: DeleteRatingRequest,
        onResult: (DeleteRatingResponse?) -> Unit,
    ) {
        // Guards against a second callback, exactly as in runCreate.
        var delivered = false
        try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/rating/",
                "DELETE_RATING",
            )
            val key = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val raw = response.bodyAsText()
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // As in runCreate, a JSON null body is delivered as null with delivered set.
            json.decodeFromString(DeleteRatingResponse.serializer().nullable, raw).let { delivered = true; onResult(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (delivered) throw e
            SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

    companion object {
        /**
         * Log tag used by runCreate and runDelete; runUpdate passes the same text as a literal.
         */
        const val TAG = "RatingNetwork"

        /**
         * Looks the instance up in the global Koin container, so a RatingNetwork definition must
         * be registered before the first call, or Koin throws. Whether callers share one instance
         * depends on how that definition is declared.
         */
        fun shared(): RatingNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Network layer for the Rating feature.
     *
     * Uses the shared [seldaroClient].
     * Transport errors, blank bodies and non-2xx responses are logged and surfaced as `null` via [onResult].
     */

    suspend fun runUpdate(
        onResult: (UpdateRatingResponse?) -> Unit,
        request: UpdateRatingRequest
    ) {
        // Resolved before the try, unlike in runCreate and runDelete. An exception from
        // getRestApiEndPointFor therefore reaches the caller and onResult is not called. Note that
        // this method takes onResult before request, the reverse of the other run* methods.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/rating/", "UPDATE_RATING")
        var delivered = false
        try {
            // Each request carries a fresh Idempotency-Key.
            val key = IdempotencyKey.fresh()
            // post(endpoint) takes the URL directly; the result is still a JSON POST with the
            // request as body.
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val root = response.bodyAsText()

            // The blank check comes before the status check, as in runCreate. The success log
            // below is written only after the status check passes.
            if (root.isBlank()) {
                SeldaroLogger.e("RatingNetwork", "update: null response or payload")
                onResult(null)
                return
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("RatingNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            SeldaroLogger.d("RatingNetwork", "update: success")

            // A JSON null body is delivered as null. The flag makes a throw from the callback
            // propagate instead of triggering onResult(null).
            json.decodeFromString(UpdateRatingResponse.serializer().nullable, root).let { delivered = true; onResult(it) }
        } catch (e: Throwable) {
            // Cancellation is singled out inside the one Throwable catch, with the same effect as
            // the separate catch clause in runCreate.
            if (e is CancellationException) throw e
            if (delivered) throw e
            SeldaroLogger.e("RatingNetwork", "update failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * REST transport for the rating feature. Every call is a JSON POST to the `/api/rating/` endpoint
     * carrying a fresh idempotency key; failures are mapped to [ApiError].
     */

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("RatingNetwork"))

    /**
     * Fire-and-forget: launches createAsync on the private scope (Dispatchers.Default,
     * SupervisorJob, logging exception handler) and returns at once. onResult runs on that
     * background dispatcher and only on success; a failure Result is dropped and the callback is
     * not invoked. An exception thrown by onResult goes to the scope's handler, and the
     * SupervisorJob keeps it from cancelling other launched calls.
     */
    override fun create(request: CreateRatingRequest, onResult: (CreateRatingResponse) -> Unit) {
        scope.launch { createAsync(request).onSuccess { onResult(it) } }
    }

    /**
     * Same launch pattern as create, for updateAsync; failures produce no callback.
     */
    override fun update(request: UpdateRatingRequest, onResult: (UpdateRatingResponse) -> Unit) {
        scope.launch { updateAsync(request).onSuccess { onResult(it) } }
    }

    /**
     * Same launch pattern, for retrieveAsync; only a decoded RetrieveRatingResponse reaches
     * onResult.
     */
    override fun retrieve(request: RetrieveRatingRequest, onResult: (RetrieveRatingResponse) -> Unit) {
        scope.launch { retrieveAsync(request).onSuccess { onResult(it) } }
    }

    /**
     * Same launch pattern, for deleteAsync; failures produce no callback.
     */
    override fun delete(request: DeleteRatingRequest, onResult: (DeleteRatingResponse) -> Unit) {
        scope.launch { deleteAsync(request).onSuccess { onResult(it) } }
    }

    /**
     * Same launch pattern, for getSummaryAsync; only a decoded summary reaches onResult.
     */
    override fun getSummary(request: GetRatingSummaryRequest, onResult: (GetRatingSummaryResponse) -> Unit) {
        scope.launch { getSummaryAsync(request).onSuccess { onResult(it) } }
    }

    /**
     * Returns Result.success with the decoded body, or Result.failure in these cases. A failed
     * body read is passed through as is. A non-2xx status gives apiErrorForErrorBody, a blank 2xx
     * body gives Server empty_response, and an undecodable 2xx body gives Server decode_error. A
     * ResponseException is mapped by the shared helper, a timeout gives Timeout, and I/O or any
     * other throwable gives Network. Only cancellation escapes as an exception.
     */
    suspend fun createAsync(request: CreateRatingRequest): Result<CreateRatingResponse> {
        // Generated once, before the request, so each call to createAsync carries its own key;
        // repeating the call sends a new one.
        val idempotencyKey = IdempotencyKey.fresh()
        // run is inline, so each return inside it, including the one in the onFailure lambda,
        // returns from createAsync itself.
        return run {
            val logTag = "RatingNetwork"
            val operation = "create"
            try {
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(SeldaroConfig.shared().getRestApiEndPointFor("/api/rating/", "CREATE_RATING"))
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                // Captured up front so every error mapping below can report the HTTP code.
                val status = response.status.value
                // The body is read through readCappedResponseBody instead of bodyAsText, and its
                // Result is unwrapped on the next lines.
                val responseBodyResult = readCappedResponseBody(response, logTag, operation)
                // A failed read is returned as is, before the status is considered. After this
                // line getOrThrow cannot throw.
                responseBodyResult.onFailure { return Result.failure(it) }
                val responseBody = responseBodyResult.getOrThrow()
                // The status is checked before the blank test here, the reverse of the run*
                // methods. A 503 with an empty body becomes apiErrorForErrorBody(503, "") rather
                // than empty_response.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(logTag, "$operation: HTTP error ($status)")
                    return Result.failure(apiErrorForErrorBody(status, responseBody))
                }
                // Reached only for 2xx. For example, a 204 with no content yields ApiError.Server
                // with code empty_response and httpCode 204.
                if (responseBody.isBlank()) {
                    SeldaroLogger.e(logTag, "$operation: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = status,
                        ),
                    )
                }
                // Decoding has its own try, so a parse failure on a 2xx body is tagged
                // decode_error with the status instead of falling through to the generic
                // network_error below. The serializer is not nullable, so a JSON null body also
                // ends here.
                return try {
                    val body = json.decodeFromString(CreateRatingResponse.serializer(), responseBody)
                    SeldaroLogger.d(logTag, "$operation: success")
                    Result.success(body)
                } catch (se: CancellationException) {
                    throw se
                } catch (e: Exception) {
                    // Catches Exception, not Throwable, so errors such as running out of memory
                    // skip this mapping and reach the outer Throwable catch.
                    SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = status,
                        ),
                    )
                }
            } catch (ce: CancellationException) {
                // Rethrown ahead of the broader catches, so cancelling the caller's coroutine is
                // not reported as a network error.
                throw ce
            } catch (e: ResponseException) {
                // Ktor throws ResponseException from its response validation when the client
                // enables it; the shared helper turns it into an ApiError.
                Result.failure(apiErrorForResponseException(e, logTag, operation))
            } catch (e: HttpRequestTimeoutException) {
                // This catch must stay before the IOException one. Ktor's
                // HttpRequestTimeoutException is an IOException subtype and would otherwise be
                // reported as network_error.
                SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
                Result.failure(
                    ApiError.Timeout(
                        message = e.message ?: "Request timed out",
                        cause = e,
                    ),
                )
            } catch (e: IOException) {
                // Other I/O failures, such as a dropped connection, map to ApiError.Network with
                // code network_error.
                SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
                Result.failure(
                    ApiError.Network(
                        code = "network_error",
                        message = e.message ?: "Network I/O error",
                        cause = e,
                    ),
                )
            } catch (e: Throwable) {
                // Catch-all for anything left, including a throw from getRestApiEndPointFor or
                // from serializing the request. It reuses network_error with a different fallback
                // message.
                SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
                Result.failure(
                    ApiError.Network(
                        code = "network_error",
                        message = e.message ?: "Network request failed",
                        cause = e,
                    ),
                )
            }
        }
    }

    /**
     * Same pipeline as createAsync, with the UPDATE_RATING operation and UpdateRatingResponse;
     * every outcome and error mapping matches.
     */
    suspend fun updateAsync(request: UpdateRatingRequest): Result<UpdateRatingResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return run {
            val logTag = "RatingNetwork"
            val operation = "update"
            try {
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(SeldaroConfig.shared().getRestApiEndPointFor("/api/rating/", "UPDATE_RATING"))
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val status = response.status.value
                val responseBodyResult = readCappedResponseBody(response, logTag, operation)
                responseBodyResult.onFailure { return Result.failure(it) }
                val responseBody = responseBodyResult.getOrThrow()
                // Non-2xx wins over a blank body here too; the error body text is handed to
                // apiErrorForErrorBody for mapping.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(logTag, "$operation: HTTP error ($status)")
                    return Result.failure(apiErrorForErrorBody(status, responseBody))
                }
                if (responseBody.isBlank()) {
                    SeldaroLogger.e(logTag, "$operation: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = status,
                        ),
                    )
                }
                return try {
                    // An update body that does not fit UpdateRatingResponse is reported as
                    // decode_error carrying the 2xx status.
                    val body = json.decodeFromString(UpdateRatingResponse.serializer(), responseBody)
                    SeldaroLogger.d(logTag, "$operation: success")
                    Result.success(body)
                } catch (se: CancellationException) {
                    throw se
                } catch (e: Exception) {
                    SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = status,
                        ),
                    )
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: ResponseException) {
                Result.failure(apiErrorForResponseException(e, logTag, operation))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
                Result.failure(
                    ApiError.Timeout(
                        message = e.message ?: "Request timed out",
                        cause = e,
                    ),
                )
            } catch (e: IOException) {
                SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
                Result.failure(
                    ApiError.Network(
                        code = "network_error",
                        message = e.message ?: "Network I/O error",
                        cause = e,
                    ),
                )
            } catch (e: Throwable) {
                SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
                Result.failure(
                    ApiError.Network(
                        code = "network_error",
                        message = e.message ?: "Network request failed",
                        cause = e,
                    ),
                )
            }
        }
    }

    /**
     * Retrieval is also sent as a POST with a fresh Idempotency-Key, following the createAsync
     * pipeline with the RETRIEVE_RATING operation.
     */
    suspend fun retrieveAsync(request: RetrieveRatingRequest): Result<RetrieveRatingResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return run {
            val logTag = "RatingNetwork"
            val operation = "retrieve"
            try {
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(SeldaroConfig.shared().getRestApiEndPointFor("/api/rating/", "RETRIEVE_RATING"))
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val status = response.status.value
                val responseBodyResult = readCappedResponseBody(response, logTag, operation)
                // As in createAsync, a failed capped read short-circuits the whole call before any
                // status or decode handling.
                responseBodyResult.onFailure { return Result.failure(it) }
                val responseBody = responseBodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(logTag, "$operation: HTTP error ($status)")
                    return Result.failure(apiErrorForErrorBody(status, responseBody))
                }
                if (responseBody.isBlank()) {
                    SeldaroLogger.e(logTag, "$operation: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = status,
                        ),
                    )
                }
                return try {
                    val body = json.decodeFromString(RetrieveRatingResponse.serializer(), responseBody)
                    SeldaroLogger.d(logTag, "$operation: success")
                    Result.success(body)
                } catch (se: CancellationException) {
                    throw se
                } catch (e: Exception) {
                    SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = status,
                        ),
                    )
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: ResponseException) {
                Result.failure(apiErrorForResponseException(e, logTag, operation))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
                Result.failure(
                    ApiError.Timeout(
                        message = e.message ?: "Request timed out",
                        cause = e,
                    ),
                )
            } catch (e: IOException) {
                SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
                Result.failure(
                    ApiError.Network(
                        code = "network_error",
                        message = e.message ?: "Network I/O error",
                        cause = e,
                    ),
                )
            } catch (e: Throwable) {
                SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
                Result.failure(
                    ApiError.Network(
                        code = "network_error",
                        message = e.message ?: "Network request failed",
                        cause = e,
                    ),
                )
            }
        }
    }

    /**
     * Same pipeline as createAsync, with the DELETE_RATING operation and DeleteRatingResponse; the
     * request is sent as a POST.
     */
    suspend fun deleteAsync(request: DeleteRatingRequest): Result<DeleteRatingResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return run {
            val logTag = "RatingNetwork"
            val operation = "delete"
            try {
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(SeldaroConfig.shared().getRestApiEndPointFor("/api/rating/", "DELETE_RATING"))
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val status = response.status.value
                val responseBodyResult = readCappedResponseBody(response, logTag, operation)
                responseBodyResult.onFailure { return Result.failure(it) }
                val responseBody = responseBodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(logTag, "$operation: HTTP error ($status)")
                    return Result.failure(apiErrorForErrorBody(status, responseBody))
                }
                // A delete that succeeds with an empty 2xx body is reported as empty_response, not
                // as success.
                if (responseBody.isBlank()) {
                    SeldaroLogger.e(logTag, "$operation: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = status,
                        ),
                    )
                }
                return try {
                    val body = json.decodeFromString(DeleteRatingResponse.serializer(), responseBody)
                    SeldaroLogger.d(logTag, "$operation: success")
                    Result.success(body)
                } catch (se: CancellationException) {
                    throw se
                } catch (e: Exception) {
                    SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = status,
                        ),
                    )
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: ResponseException) {
                Result.failure(apiErrorForResponseException(e, logTag, operation))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
                Result.failure(
                    ApiError.Timeout(
                        message = e.message ?: "Request timed out",
                        cause = e,
                    ),
                )
            } catch (e: IOException) {
                SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
                Result.failure(
                    ApiError.Network(
                        code = "network_error",
                        message = e.message ?: "Network I/O error",
                        cause = e,
                    ),
                )
            } catch (e: Throwable) {
                SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
                Result.failure(
                    ApiError.Network(
                        code = "network_error",
                        message = e.message ?: "Network request failed",
                        cause = e,
                    ),
                )
            }
        }
    }

    /**
     * Same pipeline as createAsync, with the GET_RATING_SUMMARY operation and
     * GetRatingSummaryResponse; it also posts a fresh Idempotency-Key.
     */
    suspend fun getSummaryAsync(request: GetRatingSummaryRequest): Result<GetRatingSummaryResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return run {
            val logTag = "RatingNetwork"
            val operation = "getSummary"
            try {
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(SeldaroConfig.shared().getRestApiEndPointFor("/api/rating/", "GET_RATING_SUMMARY"))
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val status = response.status.value
                val responseBodyResult = readCappedResponseBody(response, logTag, operation)
                responseBodyResult.onFailure { return Result.failure(it) }
                val responseBody = responseBodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(logTag, "$operation: HTTP error ($status)")
                    return Result.failure(apiErrorForErrorBody(status, responseBody))
                }
                if (responseBody.isBlank()) {
                    SeldaroLogger.e(logTag, "$operation: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = status,
                        ),
                    )
                }
                return try {
                    // A body missing a required field of GetRatingSummaryResponse fails here and
                    // is returned as decode_error with the 2xx status.
                    val body = json.decodeFromString(GetRatingSummaryResponse.serializer(), responseBody)
                    SeldaroLogger.d(logTag, "$operation: success")
                    Result.success(body)
                } catch (se: CancellationException) {
                    throw se
                } catch (e: Exception) {
                    SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = status,
                        ),
                    )
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: ResponseException) {
                Result.failure(apiErrorForResponseException(e, logTag, operation))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
                Result.failure(
                    ApiError.Timeout(
                        message = e.message ?: "Request timed out",
                        cause = e,
                    ),
                )
            } catch (e: IOException) {
                SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
                Result.failure(
                    ApiError.Network(
                        code = "network_error",
                        message = e.message ?: "Network I/O error",
                        cause = e,
                    ),
                )
            } catch (e: Throwable) {
                // Last resort, as in createAsync. The Result carries an ApiError rather than the
                // raw throwable, which stays reachable as its cause.
                SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
                Result.failure(
                    ApiError.Network(
                        code = "network_error",
                        message = e.message ?: "Network request failed",
                        cause = e,
                    ),
                )
            }
        }
    }
}
