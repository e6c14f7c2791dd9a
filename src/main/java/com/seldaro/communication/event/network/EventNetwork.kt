/*
 * Sends event operations to the REST API as JSON POSTs and turns each reply into either a callback
 * value or a Result. Every method follows the same steps: resolve the URL from SeldaroConfig under
 * the "/api/event/" prefix, make a new idempotency key, post through the shared seldaroClient,
 * read the body, check it, then decode it with the inherited decoder. The callback methods check
 * for a blank body before the status and log each failure. The Result methods read through
 * readCappedResponseBody, check the status first, and map each failure kind to its own ApiError
 * subtype. The class declares no fields, so each call works only from its own locals.
 */
package com.seldaro.communication.event.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.event.network.CreateEventRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.nullable

import org.koin.mp.KoinPlatform

/**
 * [IEventNetwork] implementation for the `/api/event/` endpoints
 * (create, update, retrieve, rsvp, delete).
 *
 * Every request is a JSON `POST` carrying a fresh `Idempotency-Key` header.
 *
 * - The callback-style methods ([create], [update], …) deliver the decoded
 *   response, or `null` on any failure, to `onResult`. Cancellation is
 *   rethrown.
 * - The `*Async` methods ([createAsync], [retrieveAsync], …) return a
 *   [Result] whose failure is an [ApiError].
 */
class EventNetwork: BaseNetwork(), IEventNetwork {

    // region Callback-style façade
    /** Delivers the decoded response, or `null` on any failure, to `onResult`. */
    override suspend fun create(request: CreateEventRequest, onResult: (CreateEventResponse?) -> Unit) {
        // op is used here only to prefix log messages.
        val op = "create"
        // The URL is resolved before the try, so an exception from getRestApiEndPointFor reaches
        // the caller instead of turning into onResult(null).
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/event/", "create")
        // Stays null until decoding runs. Every early exit inside the try calls onResult itself
        // and returns, so the final call below only ever sees this value.
        var decoded: CreateEventResponse? = null
        try {
            // A new key is made per call, so calling create twice with an identical request sends
            // two different keys.
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val httpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Reads the whole body as text with no size limit applied in this method, whereas the
            // Result methods read through readCappedResponseBody.
            val body = httpResponse.bodyAsText()

            // The blank check runs before the status check, so a 500 with an empty body is logged
            // as a blank-body warning rather than an HTTP error. The caller gets null in both
            // cases.
            if (body.isBlank()) {
                SeldaroLogger.w("EventNetwork", "$op: blank response body")
                onResult(null); return
            }

            // Any non-2xx status, for example a 404 with a JSON error body, yields null; the error
            // body is neither decoded nor logged.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("EventNetwork", "$op: HTTP ${httpResponse.status.value}")
                onResult(null); return
            }

            // The nullable serializer lets a literal JSON null body decode to null, which reaches
            // onResult without any log line. Malformed JSON throws and lands in the Throwable
            // catch.
            decoded = decoder.decodeFromString(
                CreateEventResponse.serializer().nullable,
                body
            )
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation keeps propagating; the Throwable catch below
            // would otherwise absorb it and report null.
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("EventNetwork", "$op failed: ${t.message}", t)
            onResult(null)
            return
        }
        // Called outside the try, so an exception thrown by onResult here propagates to the caller
        // instead of being logged as a request failure.
        onResult(decoded)
    }

    /**
     * Same flow as create, but posts to the update path; the reply is still decoded as
     * CreateEventResponse.
     */
    override suspend fun update(request: UpdateEventRequest, onResult: (CreateEventResponse?) -> Unit) {
        val op = "update"
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/event/", "update")
        // As in create, this stays null unless the 2xx body decodes.
        var decoded: CreateEventResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val httpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = httpResponse.bodyAsText()

            if (body.isBlank()) {
                SeldaroLogger.w("EventNetwork", "$op: blank response body")
                onResult(null); return
            }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("EventNetwork", "$op: HTTP ${httpResponse.status.value}")
                onResult(null); return
            }

            // A JSON null body gives null here just as a failed request does, so the caller cannot
            // tell the two apart from the argument alone.
            decoded = decoder.decodeFromString(
                CreateEventResponse.serializer().nullable,
                body
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("EventNetwork", "$op failed: ${t.message}", t)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Same flow as create against the retrieve path, decoding into RetrieveEventResponse.
     */
    override suspend fun retrieve(request: RetrieveEventRequest, onResult: (RetrieveEventResponse?) -> Unit) {
        val op = "retrieve"
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/event/", "retrieve")
        var decoded: RetrieveEventResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val httpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Read in full before any status check, so even an error reply is fully buffered.
            val body = httpResponse.bodyAsText()

            if (body.isBlank()) {
                SeldaroLogger.w("EventNetwork", "$op: blank response body")
                onResult(null); return
            }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("EventNetwork", "$op: HTTP ${httpResponse.status.value}")
                onResult(null); return
            }

            // Only a 2xx, non-blank body gets this far.
            decoded = decoder.decodeFromString(
                RetrieveEventResponse.serializer().nullable,
                body
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("EventNetwork", "$op failed: ${t.message}", t)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Same flow as create against the rsvp path, with a CreateEventResponse result.
     */
    override suspend fun rsvp(request: RsvpEventRequest, onResult: (CreateEventResponse?) -> Unit) {
        val op = "rsvp"
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/event/", "rsvp")
        var decoded: CreateEventResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val httpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = httpResponse.bodyAsText()

            // A blank 2xx reply, for example a 204, gives null here rather than a default
            // response.
            if (body.isBlank()) {
                SeldaroLogger.w("EventNetwork", "$op: blank response body")
                onResult(null); return
            }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("EventNetwork", "$op: HTTP ${httpResponse.status.value}")
                onResult(null); return
            }

            decoded = decoder.decodeFromString(
                CreateEventResponse.serializer().nullable,
                body
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("EventNetwork", "$op failed: ${t.message}", t)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /** A 2xx body that fails to decode yields a default [CreateEventResponse]
     *  instead of `null`. */
    override suspend fun delete(request: DeleteEventRequest, onResult: (CreateEventResponse?) -> Unit) {
        // delete matches the other callback methods up to decoding and differs only in what a
        // failed decode yields.
        val op = "delete"
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/event/", "delete")
        var decoded: CreateEventResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val httpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = httpResponse.bodyAsText()

            if (body.isBlank()) {
                SeldaroLogger.w("EventNetwork", "$op: blank response body")
                onResult(null); return
            }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("EventNetwork", "$op: HTTP ${httpResponse.status.value}")
                onResult(null); return
            }

            // Uses the non-null serializer inside runCatching, so both a 2xx body of "null" and
            // malformed JSON end in CreateEventResponse() without a log line. Blank bodies and
            // non-2xx statuses still yield null through the checks above.
            decoded = runCatching {
                decoder.decodeFromString(
                    CreateEventResponse.serializer(),
                    body
                )
            }.getOrNull() ?: CreateEventResponse()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("EventNetwork", "$op failed: ${t.message}", t)
            onResult(null)
            return
        }
        // decoded is never null on this path because the elvis above supplies a default instance.
        onResult(decoded)
    }
    // endregion

    // region Result-returning primitives
    /** Creates an event. A failure carries a module-scoped [ApiError]. */
    suspend fun createAsync(request: CreateEventRequest): Result<CreateEventResponse> {
        // tag is also passed to readCappedResponseBody and apiErrorForResponseException, not only
        // used for local logging.
        val tag = "EventNetwork"
        val op = "create"
        // Created before the try, once per call; a caller retrying after a failure sends a new
        // key.
        val idempotencyKey = IdempotencyKey.fresh()
        // Local alias of the inherited decoder, used only for the 2xx decode.
        val json = decoder
        // The try is an expression: each catch yields the Result that the function returns, apart
        // from the explicit early returns inside it.
        return try {
            val httpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/event/", "create")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status is captured before the body is read so that it can be attached to every
            // Server error built below.
            val status = httpResponse.status.value
            // The non-local return inside getOrElse exits the function at once with the failure
            // that readCappedResponseBody produced; that failure is returned as is and never
            // passes through the catches below.
            val body = readCappedResponseBody(httpResponse, tag, op).getOrElse { return Result.failure(it) }
            // Status is checked before blankness, the reverse of the callback methods: a 503 with
            // an empty body goes to apiErrorForErrorBody(503, "") rather than becoming
            // empty_response.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // Reached only for 2xx replies, so a 204 with no content becomes
            // ApiError.Server("empty_response", …, 204).
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // The inner try keeps decode failures on a successful status separate from transport
            // failures, so they become a Server error carrying the HTTP status instead of a
            // Network error.
            try {
                val decoded = json.decodeFromString(CreateEventResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The ApiError comes entirely from apiErrorForResponseException; unlike the branches
            // below, no log call appears in this branch.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // This catch is ordered ahead of IOException because Ktor's
            // HttpRequestTimeoutException is an IOException subtype. Reversing the two catches
            // would report timeouts as network_error.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Covers I/O failures other than the timeout above, for example a connection reset
            // while the request is being sent.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Last resort for anything not matched above; when e.message is null the fixed
            // fallback text becomes the error message.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /** Retrieves an event. A failure carries a module-scoped [ApiError]. */
    suspend fun retrieveAsync(request: RetrieveEventRequest): Result<RetrieveEventResponse> {
        // Same steps and error mapping as createAsync; only the path and the response serializer
        // differ.
        val tag = "EventNetwork"
        val op = "retrieve"
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        return try {
            val httpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/event/", "retrieve")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = httpResponse.status.value
            // As in createAsync, a failed capped read returns immediately with that failure.
            val body = readCappedResponseBody(httpResponse, tag, op).getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // With the non-null serializer, a 2xx body of "null" fails here and becomes
                // decode_error carrying the response status.
                val decoded = json.decodeFromString(RetrieveEventResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // A request timeout therefore surfaces as ApiError.Timeout, not as a Network error.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /** RSVPs to an event. A failure carries a module-scoped [ApiError]. */
    suspend fun rsvpAsync(request: RsvpEventRequest): Result<CreateEventResponse> {
        // Same steps as createAsync against the rsvp path, returning a CreateEventResponse.
        val tag = "EventNetwork"
        val op = "rsvp"
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        return try {
            val httpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/event/", "rsvp")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = httpResponse.status.value
            val body = readCappedResponseBody(httpResponse, tag, op).getOrElse { return Result.failure(it) }
            // Non-2xx replies are mapped from their body even when it is blank.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // A body that does not match CreateEventResponse fails here, so the caller
                // receives decode_error rather than a partially filled response.
                val decoded = json.decodeFromString(CreateEventResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Reached for I/O failures that are not request timeouts.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /** Deletes an event. A failure carries a module-scoped [ApiError]. */
    suspend fun deleteAsync(request: DeleteEventRequest): Result<CreateEventResponse> {
        // Same steps as createAsync against the delete path.
        val tag = "EventNetwork"
        val op = "delete"
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        return try {
            val httpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/event/", "delete")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = httpResponse.status.value
            val body = readCappedResponseBody(httpResponse, tag, op).getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // Unlike the callback delete, a 2xx body that fails to decode becomes a
                // decode_error failure here, not a default CreateEventResponse.
                val decoded = json.decodeFromString(CreateEventResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Same mapping as in the other Result methods.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    // endregion

    /** Koin singleton accessor for `EventNetwork.shared()` call sites. */
    companion object {
        /**
         * Koin must already be started, with EventNetwork declared in a loaded module, before this
         * is called; the lookup goes through Koin on every call and nothing is cached in this
         * accessor.
         */
        fun shared(): EventNetwork = KoinPlatform.getKoin().get()
    }
}
