/*
 * Sends the gathering checklist operations (list, create, update, toggle, delete and seed) as JSON
 * POSTs and turns each reply into a Kotlin Result whose failure side is an ApiError. Every suspend
 * method follows the same path. It mints an idempotency key, posts the request and reads the
 * capped body, then branches on non-2xx status, blank body and decode failure, with thrown
 * exceptions mapped by type. The raw result then passes through failOnErrorEnvelope, which gets
 * extractors for the body's status and message fields. The deprecated callback methods launch
 * those suspend methods on one shared supervisor scope and flatten the result to null or false.
 */
package com.seldaro.core.feature.gathering.feature.checklist.network

import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import kotlin.coroutines.cancellation.CancellationException
import com.seldaro.core.feature.gathering.network.DeleteByIdRequest
import io.ktor.client.statement.HttpResponse

/**
 * The client defaults to the shared seldaroClient; passing another HttpClient changes where every
 * request below is sent, with no change to the request code.
 */
class ChecklistNetwork(
    private val client: HttpClient = seldaroClient
) {
    companion object {
        /**
         * Tag for every log call and for the body-read and response-exception helpers, except in
         * deleteAsync and seedAsync, which spell the same text locally.
         */
        private const val TAG = "ChecklistNetwork"
        /**
         * Only updateAsync reads this constant; the other methods spell the same path literally,
         * so a path change must touch every call site.
         */
        private const val FEATURE_DOMAIN = "/api/gathering/checklist"

        /**
         * Looks the instance up in the global Koin container on each call, so Koin must already be
         * started with a ChecklistNetwork definition, otherwise Koin's get throws.
         */
        fun shared(): ChecklistNetwork = KoinPlatform.getKoin().get<ChecklistNetwork>()
    }

    /**
     * All decoding goes through the app-wide Json instance, so its settings decide whether a given
     * 2xx body decodes or becomes a decode_error.
     */
    private val json: Json = AppJson.json

    // Supervisor scope so one failed call does not cancel the others.
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, t ->
            SeldaroLogger.e(TAG, "Result callback failed: ${t.message}", t)
        }
    )

    /**
     * Each callback wrapper launches on the shared scope and returns at once; onResult then runs
     * on a Dispatchers.Default thread, not the caller's, so a UI caller must switch threads
     * itself. An exception thrown by onResult reaches the scope's handler and is logged, and the
     * supervisor job keeps other pending calls running.
     */
    @Deprecated("Collapses every failure to null; use listAsync, which returns a typed ApiError")
    fun list(gatheringId: String, onResult: (ChecklistListResponse?) -> Unit) {
        // getOrNull drops the ApiError, so the callback cannot tell a timeout from an empty or
        // undecodable body.
        scope.launch { val r = listAsync(gatheringId); onResult(r.getOrNull()) }
    }

    @Deprecated("Collapses every failure to null; use createAsync, which returns a typed ApiError")
    fun create(request: CreateChecklistItemRequest, onResult: (ChecklistItemResponse?) -> Unit) {
        // Nothing returns the launched Job, so a caller cannot cancel this request; it runs until
        // the request finishes or the scope itself is cancelled.
        scope.launch { val r = createAsync(request); onResult(r.getOrNull()) }
    }

    @Deprecated("Collapses every failure to null; use updateAsync, which returns a typed ApiError")
    fun update(request: UpdateChecklistItemRequest, onResult: (ChecklistItemResponse?) -> Unit) {
        scope.launch { val r = updateAsync(request); onResult(r.getOrNull()) }
    }

    @Deprecated("Collapses every failure to null; use toggleAsync, which returns a typed ApiError")
    fun toggle(request: ToggleChecklistItemRequest, onResult: (ChecklistItemResponse?) -> Unit) {
        scope.launch { val r = toggleAsync(request); onResult(r.getOrNull()) }
    }

    @Deprecated("Collapses every failure to false; use deleteAsync, which returns a typed ApiError")
    fun delete(itemId: String, onResult: (Boolean) -> Unit) {
        // isSuccess is true only for an Ok result, so a 2xx that failOnErrorEnvelope turns into a
        // failure also reports false here.
        scope.launch { val r = deleteAsync(itemId); onResult(r.isSuccess) }
    }

    @Deprecated("Collapses every failure to null; use seedAsync, which returns a typed ApiError")
    fun seed(gatheringId: String, onResult: (ChecklistListResponse?) -> Unit) {
        // Seeding reports the whole list response, the same type listAsync returns.
        scope.launch { val r = seedAsync(gatheringId); onResult(r.getOrNull()) }
    }

    /**
     * Checklist REST client. Failures are returned as `Err(ApiError)`.
     */

    /**
     * A gathering's checklist (`POST … /list`). 2xx with a decodable body
     * → `Ok`; blank body, decode failure, non-2xx, network/HTTP failures
     * and error envelopes → `Err(ApiError)`.
     */
    suspend fun listAsync(gatheringId: String): Result<ChecklistListResponse> {
        // The gathering id travels inside the JSON body, not as a URL parameter.
        val request = ChecklistListRequest(gatheringId = gatheringId)
        // Fresh idempotency key per call.
        val idempotencyKey = IdempotencyKey.fresh()
        // Everything that can throw, including building the endpoint URL, sits inside this try, so
        // even a config failure comes back as an Err rather than escaping the suspend call.
        val result: Result<ChecklistListResponse> = try {
            val response = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/checklist", "/list"),
            ) {
                // The JSON content type is set so the client's content negotiation serializes the
                // request object passed to setBody.
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status is captured before the body is read so every branch below, including
            // decode failures, can report the HTTP code.
            val status = response.status.value
            // The body is read before the status check so a non-2xx reply's text can be handed to
            // apiErrorForErrorBody.
            val bodyResult = readCappedResponseBody(response, TAG, "list")
            val readError = bodyResult.exceptionOrNull()
            // A read failure is returned as is, without checking the status, so a non-2xx whose
            // body cannot be read reports the read error rather than its HTTP code.
            if (readError != null) {
                Result.failure(readError)
            } else {
                val body = bodyResult.getOrThrow()
                // Status is tested before blankness, so an empty 503 is mapped by
                // apiErrorForErrorBody with code 503 rather than becoming empty_response.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "list: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    // Only a 2xx reaches here, and whitespace-only bodies count as blank; for
                    // example, a 204 with no body becomes Server(empty_response, httpCode = 204).
                    SeldaroLogger.e(TAG, "list: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = status,
                        ),
                    )
                } else {
                    try {
                        val list = json.decodeFromString<ChecklistListResponse>(body)
                        SeldaroLogger.d(TAG, "list: success")
                        Result.success(list)
                    } catch (e: CancellationException) {
                        // CancellationException extends IllegalStateException, so without this
                        // rethrow the catch (Exception) below would swallow cancellation and
                        // report it as a decode_error.
                        throw e
                    } catch (e: Exception) {
                        // The decoder's message is copied into the ApiError message, so the caller
                        // sees why the body did not match ChecklistListResponse.
                        SeldaroLogger.e(TAG, "list: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpCode = status,
                            ),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown first so cancelling the calling coroutine still aborts this call instead of
            // being mapped by the Throwable branch below.
            throw e
        } catch (e: ResponseException) {
            // Reached when the client raises on a status code instead of returning the response;
            // the mapping is delegated to the shared helper, which takes the tag and operation
            // name.
            Result.failure(apiErrorForResponseException(e, TAG, "list"))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's HttpRequestTimeoutException is an IOException, so this clause must stay above
            // the IOException one, or timeouts would be reported as network_error.
            SeldaroLogger.e(TAG, "list timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            // Connection and socket failures become Network with code network_error, with the
            // exception kept as cause.
            SeldaroLogger.e(TAG, "list I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Any other Throwable, Errors included, is logged and returned as network_error, so
            // only cancellation propagates out of the method.
            SeldaroLogger.e(TAG, "list failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The message extractor maps a blank message to null, so an envelope whose message is
        // empty yields no message text.
        return result.failOnErrorEnvelope(
            TAG,
            "list",
            { it.status },
            { it.message.ifBlank { null } },
        )
    }


    /**
     * Creates an item and returns the server's item, with the same branch order as listAsync: read
     * failure, non-2xx, blank body and decode, then thrown exceptions by type.
     */
    suspend fun createAsync(request: CreateChecklistItemRequest): Result<ChecklistItemResponse> {
        // The Idempotency-Key is minted once per call.
        val key = IdempotencyKey.fresh()
        val result: Result<ChecklistItemResponse> = try {
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/checklist", "/create")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            // Called here in extension form on the response; listAsync calls the same helper with
            // the response as its first argument.
            val body = response.readCappedResponseBody(TAG, "create")
            val bodyError = body.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val text = body.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "create: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, text))
                } else if (text.isBlank()) {
                    SeldaroLogger.e(TAG, "create: blank response body")
                    // Positional arguments are code, message and httpCode, the order listAsync
                    // names explicitly.
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    // A 2xx body that fails to decode is returned as a typed
                    // Server(decode_error) failure instead of being thrown.
                    try {
                        // also only logs; Result.success still wraps the decoded item itself.
                        Result.success(json.decodeFromString<ChecklistItemResponse>(text).also {
                            SeldaroLogger.d(TAG, "create: success")
                        })
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        SeldaroLogger.e(TAG, "create: 2xx body failed to decode: ${error.message}", error)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${error.message}", status),
                        )
                    }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (throwable: ResponseException) {
            Result.failure(
                apiErrorForResponseException(throwable, TAG, "create"),
            )
        } catch (throwable: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "create timed out: ${throwable.message}", throwable)
            Result.failure(ApiError.Timeout(message = throwable.message ?: "Request timed out", cause = throwable))
        } catch (throwable: IOException) {
            SeldaroLogger.e(TAG, "create I/O error: ${throwable.message}", throwable)
            Result.failure(ApiError.Network("network_error", throwable.message ?: "Network I/O error", throwable))
        } catch (throwable: Throwable) {
            SeldaroLogger.e(TAG, "create failed: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network("network_error", throwable.message ?: "Network request failed", throwable),
            )
        }
        // A 2xx that carries a populated status/message body is treated as a failure envelope.
        return result.failOnErrorEnvelope(TAG, "create", { it.status }, { it.message.takeIf(String::isNotBlank) })
    }

    /**
     * Wire transport for `POST /api/gathering/checklist/update`: sends an [UpdateChecklistItemRequest]
     * with a fresh `Idempotency-Key` per call and reports the server's [ChecklistItemResponse] (or a typed
     * [ApiError] failure). Includes a blank-body guard, decode-error mapping, envelope-error promotion
     * and a transport-error map.
     */

    suspend fun updateAsync(request: UpdateChecklistItemRequest): Result<ChecklistItemResponse> {
        // The operation name is held once and reused for logging, the body-read helper, the
        // exception helper and the envelope check, so all of them report the same name.
        val op = "update"
        val idempotencyKey = IdempotencyKey.fresh()
        val raw: Result<ChecklistItemResponse> = try {
            // The endpoint is built inside the try, so a config failure returns an Err like any
            // transport failure.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(FEATURE_DOMAIN, "/update")
            val response =
                client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val status = response.status.value
            // A failed body read is passed through as-is.
            response.readCappedResponseBody(TAG, op).fold(
                onFailure = { Result.failure<ChecklistItemResponse>(it) },
                onSuccess = { body ->
                    when {
                        // when tests its branches top-down, so the non-2xx test wins over the
                        // blank test exactly as in listAsync's if chain.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                            Result.failure(apiErrorForErrorBody(status, body))
                        }
                        body.isBlank() -> {
                            SeldaroLogger.e(TAG, "$op: blank response body")
                            Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status))
                        }
                        else ->
                            try {
                                val item = json.decodeFromString<ChecklistItemResponse>(body)
                                SeldaroLogger.d(TAG, "$op: success")
                                Result.success(item)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                                Result.failure(
                                    ApiError.Server(
                                        code = "decode_error",
                                        message = "Response could not be decoded: ${e.message}",
                                        httpCode = status,
                                    ),
                                )
                            }
                    }
                },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The same helper listAsync uses, called here in extension form on the exception.
            Result.failure(e.apiErrorForResponseException(TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
        // A successful HTTP reply can still carry an application-level error envelope; promote it
        // to a failure.
        return raw.failOnErrorEnvelope(TAG, op, ChecklistItemResponse::status) { it.message.takeIf(String::isNotBlank) }
    }

    /**
     * Client for the gathering checklist REST endpoints.
     */

    suspend fun toggleAsync(request: ToggleChecklistItemRequest): Result<ChecklistItemResponse> {
        // Toggles an item and returns the updated item; as elsewhere, every call sends its own
        // newly minted Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        val result: Result<ChecklistItemResponse> = try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/checklist", "/toggle")
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured once so the error, blank and decode branches all report the same code.
            val rawStatusCode = response.status.value
            // A failed body read is returned as is, without further mapping.
            response.readCappedResponseBody(TAG, "toggle").fold(
                onSuccess = { responseBody ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "toggle: HTTP error ($rawStatusCode)")
                        Result.failure(apiErrorForErrorBody(rawStatusCode, responseBody))
                    } else if (responseBody.isBlank()) {
                        SeldaroLogger.e(TAG, "toggle: blank response body")
                        Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = rawStatusCode))
                    } else {
                        try {
                            val decoded = json.decodeFromString<ChecklistItemResponse>(responseBody)
                            SeldaroLogger.d(TAG, "toggle: success")
                            Result.success(decoded)
                        } catch (cancellation: CancellationException) {
                            throw cancellation
                        } catch (firstPassException: Exception) {
                            SeldaroLogger.e(TAG, "toggle: 2xx body failed to decode: ${firstPassException.message}", firstPassException)
                            Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${firstPassException.message}", httpCode = rawStatusCode))
                        }
                    }
                },
                onFailure = { readError -> Result.failure(readError) },
            )
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: ResponseException) {
            Result.failure(apiErrorForResponseException(throwable, TAG, "toggle"))
        } catch (throwable: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "toggle timed out: ${throwable.message}", throwable)
            Result.failure(ApiError.Timeout(message = throwable.message ?: "Request timed out", cause = throwable))
        } catch (throwable: IOException) {
            SeldaroLogger.e(TAG, "toggle I/O error: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network I/O error",
                    cause = throwable,
                )
            )
        } catch (throwable: Throwable) {
            SeldaroLogger.e(TAG, "toggle failed: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network request failed",
                    cause = throwable,
                )
            )
        }
        // Named arguments show the envelope contract: status reads the body's status field, and
        // message yields null when the message is blank.
        return result.failOnErrorEnvelope(
            tag = TAG,
            method = "toggle",
            status = { it.status },
            message = { it.message.takeIf(String::isNotBlank) },
        )
    }


    /**
     * Deletes by id through a DeleteByIdRequest body and, like the other item calls, decodes a
     * ChecklistItemResponse from the reply.
     */
    suspend fun deleteAsync(itemId: String): Result<ChecklistItemResponse> {
        // Local copy of the TAG text; the logs and helpers in this method read this value instead
        // of TAG.
        val tag = "ChecklistNetwork"
        val op = "delete"

        val payload = DeleteByIdRequest(itemId)
        val idempotencyKey = IdempotencyKey.fresh()

        val rawResult: Result<ChecklistItemResponse> = try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/gathering/checklist",
                "/delete"
            )

            // post hands back the response without throwing for a non-2xx status unless the client
            // is set to raise, in which case the ResponseException clause below handles it.
            val httpResponse: HttpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(payload)
            }

            val status = httpResponse.status.value

            val rawBodyResult = httpResponse.readCappedResponseBody(tag, op)
            // getOrElse is inline, so this return leaves deleteAsync directly with the read error
            // and skips the status and body checks and the final return; the error still passes
            // through failOnErrorEnvelope first.
            val rawBody = rawBodyResult.getOrElse { error ->
                return Result.failure<ChecklistItemResponse>(error)
                    .failOnErrorEnvelope(tag, op, { it.status }, { it.message.takeIf(String::isNotBlank) })
            }

            when {
                // Reached only with a readable body; a 4xx or 5xx is mapped by
                // apiErrorForErrorBody with that status.
                !httpResponse.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, rawBody))
                }
                rawBody.isBlank() -> {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        status
                    ))
                }
                else -> {
                    try {
                        // Passing the serializer explicitly decodes the same way as the reified
                        // decodeFromString calls in the other methods.
                        val decoded = json.decodeFromString(
                            ChecklistItemResponse.serializer(),
                            rawBody
                        )
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(decoded)
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (decodeError: Exception) {
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${decodeError.message}", decodeError)
                        Result.failure(ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${decodeError.message}",
                            status
                        ))
                    }
                }
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            // Named arguments allow cause to come first here; the resulting Timeout is built the
            // same way as in the other methods.
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }

        return rawResult.failOnErrorEnvelope(tag, op, { it.status }, { it.message.takeIf(String::isNotBlank) })
    }


    /**
     * Asks the server to seed a gathering's checklist and returns the resulting list, decoded as
     * ChecklistListResponse like listAsync.
     */
    suspend fun seedAsync(gatheringId: String): Result<ChecklistListResponse> {
        val requestBody = ChecklistSeedRequest(gatheringId)
        val idempotencyKey = IdempotencyKey.fresh()
        val result: Result<ChecklistListResponse> = try {
            // The named api and name arguments select the same domain and the /seed route that the
            // other calls pass positionally.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                api = "/api/gathering/checklist",
                name = "/seed"
            )
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(requestBody)
            }
            val statusCode = response.status.value
            // The log tag is passed literally here; it matches TAG.
            val bodyResult = response.readCappedResponseBody("ChecklistNetwork", "seed")
            val bodyError = bodyResult.exceptionOrNull()

            if (bodyError != null) {
                // A body that could not be read is passed on as it is
                Result.failure(bodyError)
            } else {
                val responseBody = bodyResult.getOrThrow()

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ChecklistNetwork", "seed: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, responseBody))
                } else if (responseBody.isBlank()) {
                    SeldaroLogger.e("ChecklistNetwork", "seed: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = statusCode
                        )
                    )
                } else {
                    try {
                        val decoded = json.decodeFromString<ChecklistListResponse>(responseBody)
                        SeldaroLogger.d("ChecklistNetwork", "seed: success")
                        Result.success(decoded)
                    } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                        // The fully qualified name is the same class as the imported
                        // CancellationException; rethrowing it keeps cancellation from being
                        // recorded as a decode failure.
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e("ChecklistNetwork", "seed: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpCode = statusCode
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "ChecklistNetwork", "seed"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("ChecklistNetwork", "seed timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e("ChecklistNetwork", "seed I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e("ChecklistNetwork", "seed failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
        // Unlike the other methods, the message is passed unmapped here, so a blank message
        // reaches the envelope check as a blank string instead of null.
        return result.failOnErrorEnvelope("ChecklistNetwork", "seed", { it.status }, { it.message })
    }


    // ── Envelope helpers ───────────────────────────────────────────────────

    /** POST a typed body / decode a typed envelope; errors are mapped to [ApiError]. */
    private suspend inline fun <reified B, reified E> postEnvelope(route: String, method: String, body: B?): Result<E> {
        // A fresh key per invocation, the same as in the public methods.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // The route is joined to the checklist domain the way the public methods join theirs,
            // for example "/list".
            val response: HttpResponse = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/checklist", route)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            val code = response.status.value
            // fold is inline, so the return statements inside onSuccess exit postEnvelope
            // directly. The reified E lets decodeFromString find E's serializer at each call site.
            readCappedResponseBody(response, TAG, method).fold(
                onSuccess = { text ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                        return Result.failure(apiErrorForErrorBody(code, text))
                    }
                    if (text.isBlank()) {
                        SeldaroLogger.e(TAG, "$method: blank response body")
                        return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = code))
                    }
                    try {
                        val decoded = json.decodeFromString<E>(text)
                        SeldaroLogger.d(TAG, "$method: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = code))
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Same delegated mapping as the public methods, so an ApiError from here has the same
            // shape.
            apiErrorForResponseException(e, TAG, method).let { Result.failure(it) }
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }
    /**
     * Extension view of the list response's status field, in the shape the status extractor of
     * failOnErrorEnvelope takes.
     */
    private fun ChecklistListResponse.statusText() = status
    /**
     * Returns null for a blank message, the same mapping listAsync applies inline; for example, a
     * message of "  " yields null.
     */
    private fun ChecklistListResponse.messageOrNull(): String? = message.ifBlank { null }
}
