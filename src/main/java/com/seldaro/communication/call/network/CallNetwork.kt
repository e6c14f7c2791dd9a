/*
 * Wraps the chat-call and call-session REST endpoints in suspend functions that send requests
 * through the seldaroClient Ktor client and decode replies with the inherited decoder. The create,
 * end and retrieve chat-call actions come in two forms. Callback methods hand back a decoded
 * response or null. Result-returning methods map every outcome to a success or an ApiError-style
 * failure. Each Result method builds its endpoint from SeldaroConfig, sends the request, reads the
 * body through readCappedResponseBody, checks the status, rejects a blank body and then decodes.
 * Cancellation is always rethrown, and createSession, publishTrack and subscribeTrack also unwrap
 * a payload field that must be non-null.
 */
package com.seldaro.communication.call.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.chat.call.network.InitiateCallRequest
import com.seldaro.core.feature.chat.call.network.InitiateCallResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import com.seldaro.core.feature.chat.call.network.EndCallRequest
import com.seldaro.core.feature.chat.call.network.EndCallResponse
import com.seldaro.core.feature.chat.call.network.FetchCallRequest
import com.seldaro.core.feature.chat.call.network.FetchCallResponse
import org.koin.mp.KoinPlatform
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import java.io.IOException
import com.seldaro.core.feature.call.model.CallSession
import com.seldaro.core.feature.call.network.CallSessionResponse
import com.seldaro.core.feature.call.network.CreateCallSessionRequest
import kotlinx.serialization.decodeFromString
import com.seldaro.core.feature.call.network.PublishTrackRequest
import com.seldaro.core.feature.call.network.TrackNegotiationPayload
import com.seldaro.core.feature.call.network.TrackNegotiationResponse
import com.seldaro.core.feature.call.network.RenegotiateRequest
import io.ktor.client.request.put
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.request
import kotlin.Result

/**
 * Holds no mutable state of its own: every method builds its endpoint, key and request fresh on
 * each invocation, so concurrent calls do not interfere through this class.
 */
class CallNetwork : BaseNetwork(), ICallNetwork {

    companion object {
        /**
         * Log tag used by createSession; the other methods declare local tags or LOG_TAG with the
         * same text, so changing this value alone does not rename all log lines.
         */
        private const val TAG = "CallNetwork"

        /** Get the shared singleton instance from Koin */
        fun shared(): CallNetwork {
            // Resolves whatever CallNetwork definition is registered in the global Koin context.
            // It throws if Koin has not been started or no definition for CallNetwork exists.
            return KoinPlatform.getKoin().get<CallNetwork>()
        }
    }

    /**
     * Generates a new idempotency key on every invocation, so retrying through this overload sends
     * a different key each time. Callers that need retries deduplicated must keep one key and call
     * the three-argument overload.
     */
    override suspend fun initiateCall(
        request: InitiateCallRequest?,
        onResult: (InitiateCallResponse?) -> Unit,
    ) = initiateCall(request, IdempotencyKey.fresh(), onResult)

    /** Callers that retry must reuse the same key so the server dedups to one call. */
    suspend fun initiateCall(
        request: InitiateCallRequest?,
        idempotencyKey: String,
        onResult: (InitiateCallResponse?) -> Unit,
    ) {
        // The path prefix and the "create" action are combined by SeldaroConfig into the full URL;
        // this lookup runs outside the try, so a failure here reaches the caller as an exception
        // rather than as onResult(null).
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/call/", "create")
        // Stays null unless decoding succeeds, so the final onResult(parsed) reports null when the
        // server sent the JSON literal null.
        var parsed: InitiateCallResponse? = null
        try {
            val response: HttpResponse = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                // The same key value goes on every request made with it, which lets the server
                // treat repeated sends as one call.
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Reads the entire body as text before any status check, so both blank and error
            // replies have already been consumed at this point.
            val body = response.bodyAsText()
            // Blank is tested before status, so a 500 with an empty body logs only the blank-body
            // warning, not the HTTP error. Either way the callback gets null.
            if (body.isBlank()) {
                SeldaroLogger.w("CallNetwork", "initiateCall: blank response body")
                onResult(null)
                return
            }
            // Any non-2xx status ends here with null; the error body text is not parsed or passed
            // on.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CallNetwork", "initiateCall: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val json = decoder
            // The nullable serializer accepts a body of exactly "null" and yields null instead of
            // throwing, while malformed JSON throws and is handled by the catch below.
            parsed = json.decodeFromString(InitiateCallResponse.serializer().nullable, body)
        } catch (c: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating instead of being reported as an
            // ordinary null result.
            throw c
        } catch (t: Throwable) {
            // Covers transport errors, decode errors and anything else thrown in the try. All of
            // them reach the caller only as a logged error plus onResult(null).
            SeldaroLogger.e("CallNetwork", "initiateCall failed: ${t.message}", t)
            onResult(null)
            return
        }
        // Runs only on the success path, because every failure branch above returns after its own
        // onResult(null), so the callback fires once per call.
        onResult(parsed)
    }

    /**
     * Posts call requests (end, retrieve) and decodes the responses.
     */

    // MARK: Call (REST)

    override suspend fun endCall(request: EndCallRequest, onResult: (EndCallResponse?) -> Unit) {
        // Same flow as the callback initiateCall, but against the "end" action and with the key
        // always generated internally.
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/chat/call/", "end")
        var parsed: EndCallResponse? = null
        try {
            // A fresh key per invocation: repeating endCall produces a new key each time, so the
            // server cannot merge the repeats.
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            // Blank check precedes the status check here too, so an empty error reply logs as a
            // blank-body warning.
            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.w("CallNetwork", "endCall: blank response body")
                onResult(null); return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CallNetwork", "endCall: HTTP ${response.status.value}")
                onResult(null); return
            }
            // A body of "null" decodes to null and is passed to onResult as null, the same value
            // the failure paths report.
            parsed = decoder.decodeFromString(EndCallResponse.serializer().nullable, text)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("CallNetwork", "endCall failed: ${t.message}", t)
            onResult(null)
            return
        }
        onResult(parsed)
    }
    /**
     * Sends a POST even though it only fetches, using the "retrieve" action and a fresh
     * idempotency key per invocation.
     */
    override suspend fun retrieve(request: FetchCallRequest, onResult: (FetchCallResponse?) -> Unit) {
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/chat/call/", "retrieve")
        var parsed: FetchCallResponse? = null
        try {
            // Generated inside the try, one key per call, and never reused across retries of this
            // method.
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.w("CallNetwork", "retrieve: blank response body")
                onResult(null); return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CallNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null); return
            }
            // Uses the nullable serializer, so a literal "null" body yields onResult(null) rather
            // than a decode failure.
            parsed = decoder.decodeFromString(FetchCallResponse.serializer().nullable, text)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("CallNetwork", "retrieve failed: ${t.message}", t)
            onResult(null)
            return
        }
        onResult(parsed)
    }
    /**
     * REST endpoint for call lifecycle actions, extending [BaseNetwork].
     * All calls are `suspend` and return `Result<Response>`.
     *
     * The 2xx body is decoded through the shared decoder of [BaseNetwork].
     */

    /** Starts a new call. `POST /api/chat/call/create`. */
    override suspend fun initiateCall(request: InitiateCallRequest): Result<InitiateCallResponse?> =
        initiateCallAsync(request)

    /** Starts a new call. `POST /api/chat/call/create` with an optional body. */
    public suspend fun initiateCallAsync(request: InitiateCallRequest?): Result<InitiateCallResponse> {
        // Tag and operation name are passed to readCappedResponseBody and
        // apiErrorForResponseException as well as used in log lines.
        val tag = "CallNetwork"
        val operation = "initiateCall"
        // Created before the try, once per invocation, so there is no way to reuse a key across
        // retries of this method.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        try {
            // Resolving the endpoint inside the try means a configuration failure here is caught
            // by the final Throwable handler and returned as a network_error failure.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/call/", "create")

            // The method is set explicitly to Post even though post already implies it; the URL is
            // applied in the builder rather than passed as an argument.
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Captured before reading the body so the same status code goes into every failure
            // built below.
            val status = response.status.value
            // The body is read before the status check so an error reply's text can feed
            // apiErrorForErrorBody. If the read itself fails, that failure is returned unchanged
            // through the non-local return.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }

            // Non-2xx is checked before blankness. A 404 with an empty body becomes
            // apiErrorForErrorBody(404, ""), not an empty_response error.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // Reached only for 2xx. A 200 whose body is "   " fails with
            // ApiError.Server("empty_response", ..., 200).
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }

            // Decode failures of a 2xx body are reported as server errors.
            return try {
                // Uses the non-nullable serializer, so a 2xx body of "null" throws and becomes a
                // decode_error failure. This differs from the callback variant, which reports
                // null.
                val decoded = json.decodeFromString(InitiateCallResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Exception rather than Throwable, so Errors thrown while decoding escape this
                // inner try and are mapped by the outer Throwable catch to network_error.
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            // Must stay the first catch: the later ResponseException, IOException and Throwable
            // clauses would otherwise absorb cancellation.
            throw e
        } catch (e: ResponseException) {
            // Only reached if the client is configured to throw on non-2xx responses; the error
            // mapping is delegated to apiErrorForResponseException with the tag and operation.
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Caught ahead of IOException, which Ktor's timeout exception extends, so timeouts
            // keep their own Timeout error type.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Connection and socket failures become ApiError.Network with code "network_error".
            // The exception message is used when present, with a fixed fallback text otherwise.
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Last-resort mapping: anything not matched above, including Errors and configuration
            // failures, is reported as a network_error with the original throwable as cause.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Sends the end-call request and maps the response, or any failure, to a Result.
     */
    override suspend fun endCallAsync(request: EndCallRequest): Result<EndCallResponse> {
        // Identical in structure to initiateCallAsync, differing only in the "end" action, the op
        // name and the response type.
        val tag = "CallNetwork"
        val op = "endCall"
        // One fresh key per invocation, created before the request so it is fixed for the lifetime
        // of this call.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/call/", "end")
            // The client is captured into a local first; the request otherwise matches the other
            // chat-call methods: JSON body, key header, explicit Post.
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // Any failure reading the body short-circuits the whole function with that same
            // failure, skipping status and decode handling.
            val body = readCappedResponseBody(response, tag, op).getOrElse { err ->
                return Result.failure(err)
            }
            // Error replies map through apiErrorForErrorBody using the body already read; a 503
            // with body text yields apiErrorForErrorBody(503, text).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body is a Server failure carrying the real status code, so a 204 reply
            // ends here with httpCode 204.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }
            return try {
                // The reified decodeFromString picks the serializer from the type argument; a
                // "null" body fails decoding and becomes decode_error.
                val value = json.decodeFromString<EndCallResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                )
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of every other clause so a cancelled endCall never appears as a
            // failed Result.
            throw e
        } catch (e: ResponseException) {
            // Delegates both logging and error construction to apiErrorForResponseException, so
            // this branch has no log line of its own here.
            return Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Timeout failures carry the exception as cause and fall back to "Request timed out"
            // when the exception has no message.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            // I/O failures during connect, send or body read that escape readCappedResponseBody
            // end here as network_error.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network I/O error",
                    e,
                ),
            )
        } catch (e: Throwable) {
            // Anything not matched by the earlier clauses, including Errors, also becomes
            // network_error, which makes it indistinguishable from I/O failures by code alone.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network request failed",
                    e,
                ),
            )
        }
    }

    /**
     * Ktor implementation of [ICallNetwork].
     *
     * A call is a Result-returning `post`+decode against
     * `SeldaroConfig.getRestApiEndPointFor("/api/chat/call/", <action>)`. Non-2xx maps to a
     * typed [com.seldaro.core.error.ApiError] via `apiErrorForErrorBody`; a 2xx
     * body that fails to decode is [com.seldaro.core.error.ApiError.Server].
     *
     * One call = one try/catch that maps straight to a [Result].
     */

    override suspend fun retrieveAsync(request: FetchCallRequest): Result<FetchCallResponse> {
        // The action string is both the endpoint suffix and the method name passed to the body
        // reader and error mapper, so renaming it changes the URL too.
        val action = "retrieve"
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val logTag = "CallNetwork"
        try {
            // The endpoint is resolved inside the post call, still within the try, so config
            // failures map to network_error like in the other Result methods.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/call/", action)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // Extension-call form with named arguments; its failure result returns from
            // retrieveAsync immediately through the non-local return.
            val raw = response.readCappedResponseBody(tag = logTag, method = action)
                .getOrElse { return Result.failure(it) }

            // Status is checked after the body read so apiErrorForErrorBody receives the server's
            // error text along with the code.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$action: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, raw))
            }

            // Only a 2xx body can reach this check; whitespace-only text counts as blank.
            if (raw.isBlank()) {
                SeldaroLogger.e(logTag, "$action: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = statusCode),
                )
            }

            // Happy path: 2xx success. Decode with the injected [json] so that a
            // decode failure maps to the typed [ApiError.Server].
            //
            // The try/catch is scoped to this decode only; request/network outcomes
            // reach the caller through the catches below.
            // [kotlin.coroutines.cancellation.CancellationException] is rethrown,
            // never converted into a [Result.failure], so structured concurrency holds.
            try {
                // Non-nullable FetchCallResponse serializer: malformed JSON or a "null" body both
                // end in the decode_error branch below.
                val result = json.decodeFromString(FetchCallResponse.serializer(), raw)
                SeldaroLogger.d(logTag, "$action: success")
                return Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$action: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = statusCode),
                )
            }
        } catch (throwable: CancellationException) {
            // Never convert cancellation into a Result.failure.
            throw throwable
        } catch (throwable: ResponseException) {
            // Typed ApiError for the error response
            return Result.failure(throwable.apiErrorForResponseException(logTag, action))
        } catch (throwable: HttpRequestTimeoutException) {
            // Timeout handling mirrors the other methods, keeping Timeout distinct from generic
            // network_error.
            SeldaroLogger.e(logTag, "$action timed out: ${throwable.message}", throwable)
            return Result.failure(
                ApiError.Timeout(
                    message = throwable.message ?: "Request timed out",
                    cause = throwable,
                ),
            )
        } catch (throwable: IOException) {
            // The I/O mapping reaches the caller as ApiError.Network with the throwable attached
            // for diagnostics.
            SeldaroLogger.e(logTag, "$action I/O error: ${throwable.message}", throwable)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network I/O error",
                    cause = throwable,
                ),
            )
        } catch (throwable: Throwable) {
            // Fallback for every remaining throwable; still never thrown to the caller, only
            // returned inside the Result.
            SeldaroLogger.e(logTag, "$action failed: ${throwable.message}", throwable)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network request failed",
                    cause = throwable,
                ),
            )
        }
    }

    /**
     * Unlike the chat-call methods, no Idempotency-Key header is sent, so a retried createSession
     * is a separate request to the server.
     */
    override suspend fun createSession(roomId: String): Result<CallSession> {
        // Built from a single path argument, without the action-suffix form the chat-call
        // endpoints use.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("api/call/sessions")
        val op = "createSession"
        // Every failure is turned into an ApiError inside the Result; only cancellation propagates.
        val result: Result<CallSessionResponse> = try {
            // The request body is a CreateCallSessionRequest wrapping only the room id.
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                setBody(CreateCallSessionRequest(roomId))
            }
            val statusCode = response.status.value
            // The body result is inspected with exceptionOrNull instead of a non-local return, so
            // each branch below yields a Result value that becomes the try expression's result.
            val bodyResult = response.readCappedResponseBody(TAG, op)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                // Cannot throw here, because the failure case was handled by the branch above.
                val body = bodyResult.getOrThrow()
                // A non-2xx reply is checked first, then blankness, then decode, matching the
                // order used by every Result method in this class.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$op: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$op: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
                } else {
                    try {
                        // Decoded into the wrapper CallSessionResponse; the payload is unwrapped
                        // only later by mapCatching.
                        val decoded = decoder.decodeFromString<CallSessionResponse>(body)
                        SeldaroLogger.d(TAG, "$op: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Like the other branches, this one produces a value for result instead of returning,
            // so it still flows through the payload unwrap below, where mapCatching leaves
            // failures unchanged.
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", cause = e))
        }
        // Failures pass through untouched. On success, a null payload makes error throw an
        // IllegalStateException, which mapCatching turns into a failure whose message includes the
        // response status. That failure is not an ApiError.
        return result.mapCatching {
            it.payload ?: error("createSession: null payload (status=${it.status})")
        }
    }

    // region API CALLS

    /**
     * Publishes a local track to the call session by sending its offer SDP,
     * and returns the negotiation payload from the server's reply.
     *
     * Uses `api/call/sessions/{sessionId}/tracks`.
     *
     * @param kind kind of the track being published.
     */
    suspend fun publishTrack(
        sessionId: String,
        sdp:String,
        kind: String,
        trackName: String
    ): Result<TrackNegotiationPayload> {
        // Tag and op name feed the logger, the body reader and the error mappers.
        val logTag = "CallNetwork"
        val op = "publishTrack"
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("api/call/sessions/$sessionId/tracks")
        // Shadows the inherited decoder with a local copy; behaviour is the same, it only fixes
        // the reference for this call.
        val decoder = this.decoder

        // Holds the wrapper response; the payload is extracted by the fold at the end of the
        // method.
        val raw: Result<TrackNegotiationResponse> = try {
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                // The same tracks endpoint serves publish and subscribe; the action field selects
                // which, and publish sends the track kind instead of a remote session id.
                setBody(
                    PublishTrackRequest(
                        sdp = sdp,
                        action = "publish",
                        trackName = trackName,
                        kind = kind
                    )
                )
            }
            val statusCode = response.status.value
            // getOrElse with return exits publishTrack directly, bypassing the fold below, which
            // is fine because a failure needs no unwrapping.
            val raw = response.readCappedResponseBody(logTag, op)
                .getOrElse { return Result.failure(it) }
            // These early returns leave the whole function; the try expression only yields a value
            // on the success path and in the outer catch clauses.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, raw))
            }
            // A blank 2xx reply is a Server failure with code "empty_response" and the actual
            // status code.
            if (raw.isBlank()) {
                SeldaroLogger.e(logTag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode
                    )
                )
            }
            try {
                // The target type on the local variable drives the reified decode into
                // TrackNegotiationResponse.
                val apiResponse: TrackNegotiationResponse = decoder.decodeFromString(raw)
                SeldaroLogger.d(logTag, "$op: success")
                Result.success(apiResponse)
            } catch (ce: CancellationException) {

                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$op: 2xx body failed to decode: ${e.message}", e)
                // Returns from publishTrack itself rather than yielding a value for raw, with the
                // same effect as falling through the fold.
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = statusCode
                    )
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            // Extension-call form of the same ResponseException mapping used elsewhere.
            Result.failure(e.apiErrorForResponseException(logTag, op))
        } catch (e: HttpRequestTimeoutException) {

            // Timeout handling: named arguments in a different order from other methods, same
            // resulting ApiError.Timeout.
            SeldaroLogger.e(logTag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    cause = e,
                    message = e.message ?: "Request timed out"
                )
            )
        } catch (e: IOException) {

            // I/O failures carry code "network_error" and the original exception as cause.
            SeldaroLogger.e(logTag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    cause = e,
                    message = e.message ?: "Network I/O error"
                )
            )
        } catch (e: Throwable) {
            // Remaining throwables also map to network_error; the result still passes through the
            // fold unchanged as a failure.
            SeldaroLogger.e(logTag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    cause = e,
                    message = e.message ?: "Network request failed"
                )
            )
        }

        // On success, a null payload triggers error, which runCatching turns into an
        // IllegalStateException failure whose message includes the response status. Existing
        // failures are re-wrapped as failures unchanged.
        return raw.fold(
            onSuccess = { response ->
                runCatching {
                    val payload = response.payload
                        ?: error("publishTrack: null payload (status=${response.status})")
                    Result.success(payload)
                }.getOrElse { Result.failure(it) }
            },
            onFailure = { Result.failure(it) }
        )
    }

    /**
     * Network client for call-related REST API operations.
     */

    /**
     * Subscribe to a specific track (audio, video, or screen) from a remote peer.
     *
     * @param sessionId The current call session ID
     * @param remoteSessionId The session ID of the remote publisher
     * @param trackName The track name (e.g., "audio", "video", or "screen")
     * @param sdp The SDP sent with the subscription
     * @return The [TrackNegotiationPayload] of the response; a failure if it is missing
     */
    override suspend fun subscribeTrack(
        sessionId: String,
        remoteSessionId: String,
        trackName: String,
        sdp: String
    ): Result<TrackNegotiationPayload> {

        // Posts to the same tracks endpoint as publishTrack, without an Idempotency-Key header.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("api/call/sessions/$sessionId/tracks")
        val tag = "CallNetwork"
        val operation = "subscribeTrack"

        // Every branch, including the catch clauses, yields a Result rather than returning early,
        // so all outcomes pass through mapCatching at the end.
        val result: Result<TrackNegotiationResponse> = try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                // Reuses PublishTrackRequest with action "subscribe" and the remote publisher's
                // session id; no kind is passed here.
                setBody(
                    PublishTrackRequest(
                        sdp = sdp,
                        action = "subscribe",
                        trackName = trackName,
                        remoteSessionId = remoteSessionId
                    )
                )
            }
            val status = response.status.value
            // The body read is inspected with exceptionOrNull so the failure can be yielded as a
            // value instead of returned.
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val bodyFailure = bodyResult.exceptionOrNull()
            if (bodyFailure != null) {
                Result.failure(bodyFailure)
            } else {
                val body = bodyResult.getOrThrow()
                // Branch order is status, then blankness, then decode: a 403 with empty body maps
                // through apiErrorForErrorBody, not empty_response.
                when {
                    !response.status.isSuccess() -> {
                        SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                    body.isBlank() -> {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    }
                    else -> try {
                        // Explicit serializer, non-nullable: a "null" body fails and becomes
                        // decode_error.
                        val decoded = decoder.decodeFromString(TrackNegotiationResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Only reached if the client throws on non-2xx; mapped the same way as in the other
            // methods.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }

        // A decoded response with a null payload becomes an IllegalStateException failure naming
        // the response status; earlier ApiError failures pass through untouched.
        return result.mapCatching { response ->
            response.payload ?: error("subscribeTrack: null payload (status=${response.status})")
        }
    }

    /**
     * Renegotiates a session: PUTs the new SDP and expects
     * a {@code CallAckResponse} on a 2xx, so a failed renegotiate is surfaced
     * rather than treated as success.
     */
    override suspend fun renegotiate(
        sessionId: String,
        sdp: String,
    ): Result<Unit> {
        // Sent as a PUT to the session's renegotiate path, with no idempotency key.
        val urlPath = SeldaroConfig.shared()
            .getRestApiEndPointFor("api/call/sessions/$sessionId/renegotiate")
        val decoder = this.decoder
        // Local val that shadows the companion TAG for the rest of this method; both hold the same
        // text.
        val TAG = "CallNetwork"
        val opName = "renegotiate"
        // Typed as the ack so decoding actually validates the 2xx body before success is reported.
        val result: Result<CallAckResponse> = try {
            val response = seldaroClient.put(urlPath) {
                contentType(ContentType.Application.Json)
                setBody(RenegotiateRequest(sdp = sdp))
            }
            val code = response.status.value
            // Capped read.
            val body = response.readCappedResponseBody(TAG, opName).getOrElse { error ->
                return Result.failure(error)
            }
            // Error replies map through apiErrorForErrorBody with the body read above.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$opName: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$opName: blank response body")
                Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = code,
                    ),
                )
            } else {
                // Parse a typed ack so a malformed 2xx surfaces as a decode_error.
                try {
                    // Only the parse matters: malformed JSON or a "null" body throws and becomes
                    // decode_error, while the decoded ack itself is dropped later.
                    val ack = decoder.decodeFromString(
                        CallAckResponse.serializer(),
                        body,
                    )
                    SeldaroLogger.d(TAG, "$opName: success")
                    Result.success(ack)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$opName: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = code,
                        ),
                    )
                }
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            // Extension form of the ResponseException mapping, passing the local tag and op name.
            Result.failure(e.apiErrorForResponseException(TAG, opName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$opName timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (@Suppress("TooGenericExceptionCaught") e: IOException) {
            // I/O failures map to network_error carrying the exception as cause.
            SeldaroLogger.e(TAG, "$opName I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (@Suppress("TooGenericExceptionCaught") e: Throwable) {
            // Final fallback; every non-cancellation throwable ends up as a network_error failure.
            SeldaroLogger.e(TAG, "$opName failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
        // Discards the decoded ack, so callers see only success or the mapped failure.
        return result.map { Unit }
    }

    /**
     * Instance property used only by stopTrack for its log lines and error mappers.
     */
    private val LOG_TAG = "CallNetwork"

    /**
     * Sends a DELETE for one track of a session, with no body and no idempotency key, and still
     * requires a decodable ack in a 2xx reply.
     */
    override suspend fun stopTrack(sessionId: String, trackId: String): Result<Unit> {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("api/call/sessions/$sessionId/tracks/$trackId")
        return try {
            val client = seldaroClient
            // request with an explicit method is used instead of a DELETE helper; no content type
            // or body is set.
            val resp = client.request(url) { method = HttpMethod.Delete }
            val code = resp.status.value
            // A body-read failure returns immediately from stopTrack with that same failure.
            val responseBody = resp.readCappedResponseBody(LOG_TAG, "stopTrack").getOrElse { return Result.failure(it) }
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(LOG_TAG, "stopTrack: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, responseBody))
            }
            // Even a successful DELETE fails here if the body is blank, so a 204 reply yields
            // ApiError.Server("empty_response", ..., 204).
            if (responseBody.isBlank()) {
                SeldaroLogger.e(LOG_TAG, "stopTrack: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode = code))
            }
            try {
                // Decoded only to validate the 2xx body; the ack value is thrown away and success
                // carries Unit.
                decoder.decodeFromString(CallAckResponse.serializer(), responseBody)
                SeldaroLogger.d(LOG_TAG, "stopTrack: success")
                Result.success(Unit)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(LOG_TAG, "stopTrack: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode = code)
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            // The tag and operation name are passed as literals matching the log lines above.
            Result.failure(apiErrorForResponseException(e, LOG_TAG, "stopTrack"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(LOG_TAG, "stopTrack timed out: ${e.message}", e)
            // Timeout maps to ApiError.Timeout, with the message falling back to "Request timed
            // out".
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(LOG_TAG, "stopTrack I/O error: ${e.message}", e)
            // I/O failures become network_error with the exception as cause.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(LOG_TAG, "stopTrack failed: ${e.message}", e)
            // Any other throwable is also reported as network_error, so callers cannot tell it
            // apart from I/O failures by code.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }
}
