/*
 * Sends support-ticket and ticket-comment requests to the REST support API and turns each reply
 * into a typed Kotlin result. Each callback entry point only launches a coroutine on the class's
 * own scope and returns, while the suspend `…Async` methods do the work. They build the endpoint
 * with `url`, POST a JSON body under a fresh idempotency key (the comment list uses GET instead),
 * read the capped body and classify the outcome. Transport, HTTP-status, blank-body and decode
 * problems become failed `Result`s, most carrying `ApiError` values, and cancellation is rethrown.
 * A decoded JSON object then goes through `mapEnvelope`, which rejects envelopes the server flags
 * as unsuccessful and hands the rest to a payload-specific transform.
 */
package com.seldaro.commerce.feature.support.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.support.network.AddTicketCommentRequest
import com.seldaro.core.feature.support.network.AssignSupportTicketRequest
import com.seldaro.core.feature.support.network.CloseSupportTicketRequest
import com.seldaro.core.feature.support.network.CreateSupportTicketRequest
import com.seldaro.core.feature.support.network.ReopenSupportTicketRequest
import com.seldaro.core.feature.support.network.ResolveSupportTicketRequest
import com.seldaro.core.feature.support.network.RetrieveSupportTicketsRequest
import com.seldaro.core.feature.support.network.RetrieveTicketCommentsRequest
import com.seldaro.core.feature.support.network.SupportTicketListResponse
import com.seldaro.core.feature.support.network.SupportTicketResponse
import com.seldaro.core.feature.support.network.TicketCommentListResponse
import com.seldaro.core.feature.support.network.TicketCommentResponse
import com.seldaro.core.feature.support.network.UpdateSupportTicketRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject
import java.io.IOException
import java.util.concurrent.CancellationException
import com.seldaro.core.feature.support.model.SupportTicket
import io.ktor.client.request.url
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import kotlinx.serialization.decodeFromString
import io.ktor.client.request.HttpRequestBuilder
import kotlinx.serialization.json.decodeFromJsonElement
import com.seldaro.core.feature.support.model.TicketComment
import io.ktor.client.request.get

/**
 * Keeps no per-request state: its only fields are the shared Json decoder and the coroutine scope,
 * so concurrent calls share nothing but those two.
 */
class SupportNetwork : ISupportNetwork {

    companion object {
        private const val TAG = "SupportNetwork"

        /**
         * Looks the instance up in the global Koin container on every call, so it throws at
         * runtime if no SupportNetwork definition has been registered before first use.
         */
        fun shared(): SupportNetwork = KoinPlatform.getKoin().get<SupportNetwork>()

        /**
         * Prefixes the sub-path with `tickets/` and does no slash handling. For example,
         * `ticketsPath("42/close")` gives `tickets/42/close`, and a sub-path that already starts
         * with `/` would produce a double slash.
         */
        internal fun ticketsPath(path: String): String = "tickets/$path"

    }

    /**
     * This one decoder from AppJson handles every decode here, envelopes and payloads alike, so
     * its settings decide which server replies parse.
     */
    val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and the requests launched
     * after it. Dispatchers.Default runs the work off the caller's thread, and uncaught exceptions
     * reach the logging handler built for TAG.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    // Builds the full REST endpoint for a ticket sub-path under the support API.
    private fun url(path: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/support/", ticketsPath(path))

    /**
     * Returns as soon as the coroutine is launched; the result reaches onResult from the launched
     * coroutine, not from this call's stack.
     */
    override fun createTicket(request: CreateSupportTicketRequest, onResult: (SupportTicketResponse?) -> Unit) {
        scope.launch { createTicket(onResult, request) }
    }

    /**
     * The launched overload receives onResult first and the request second, the reverse of this
     * public signature. The other wrappers follow the same order.
     */
    override fun retrieveTickets(request: RetrieveSupportTicketsRequest, onResult: (SupportTicketListResponse?) -> Unit) {
        scope.launch { retrieveTickets(onResult, request) }
    }

    override fun updateTicket(request: UpdateSupportTicketRequest, onResult: (SupportTicketResponse?) -> Unit) {
        // Unlike its siblings, this wrapper delegates to runUpdateTicket and passes the instance
        // explicitly, because inside launch the bare `this` is the CoroutineScope.
        scope.launch { runUpdateTicket(this@SupportNetwork, request, onResult) }
    }

    override fun assignTicket(request: AssignSupportTicketRequest, onResult: (SupportTicketResponse?) -> Unit) {
        scope.launch { assignTicket(onResult, request) }
    }

    override fun resolveTicket(request: ResolveSupportTicketRequest, onResult: (SupportTicketResponse?) -> Unit) {
        scope.launch { resolveTicket(onResult, request) }
    }

    override fun closeTicket(request: CloseSupportTicketRequest, onResult: (SupportTicketResponse?) -> Unit) {
        scope.launch { closeTicket(onResult, request) }
    }

    override fun reopenTicket(request: ReopenSupportTicketRequest, onResult: (SupportTicketResponse?) -> Unit) {
        scope.launch { reopenTicket(onResult, request) }
    }

    override fun addComment(request: AddTicketCommentRequest, onResult: (TicketCommentResponse?) -> Unit) {
        scope.launch { addComment(onResult, request) }
    }

    override fun retrieveComments(request: RetrieveTicketCommentsRequest, onResult: (TicketCommentListResponse?) -> Unit) {
        scope.launch { retrieveComments(onResult, request) }
    }

    /**
     * Every suspend method here follows one order of steps: build the URL, send, read the body,
     * check the status, check for blankness, decode a JsonObject, and finally map the envelope.
     */
    override suspend fun createTicketAsync(request: CreateSupportTicketRequest): Result<SupportTicketResponse> {
        val op = "createTicket"
        // Resolves to the support API's `tickets/create` route through ticketsPath.
        val requestUrl = url("create")
        val wire = request.toWire()
        // A new key is drawn per invocation, so calling this method again after a failure sends a
        // different Idempotency-Key header value.
        val idempotencyKey = IdempotencyKey.fresh()
        // Every branch of the try and each catch yields a Result<JsonObject>, so the HTTP outcome
        // is settled into one value before the envelope is examined.
        val result: Result<JsonObject> = try {
            val response = seldaroClient.post(requestUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(wire)
            }
            // The status is captured as an Int for logs and error construction, while success is
            // tested on the HttpStatusCode itself.
            val status = response.status.value
            // Reading the body can fail on its own, and that failure is returned before the status
            // is looked at.
            val bodyResult = response.readCappedResponseBody(TAG, op)
            // The `return` inside getOrElse leaves the whole function at once and skips the final
            // mapping. The failure is therefore sent through mapTicketEnvelope here, which passes
            // it on unchanged.
            val body = bodyResult.getOrElse { return Result.failure<JsonObject>(it).mapTicketEnvelope(op) }

            // Status is checked before blankness, so a 404 with an empty body becomes an
            // apiErrorForErrorBody error rather than empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                Result.failure<JsonObject>(apiErrorForErrorBody(status, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                Result.failure<JsonObject>(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        status,
                    )
                )
            } else {
                try {
                    // Only the outer shape is checked at this point: any JSON object decodes, and
                    // the envelope fields are read later by mapTicketEnvelope.
                    val decoded = json.decodeFromString<JsonObject>(body)
                    SeldaroLogger.d(TAG, "$op: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Rethrown so that coroutine cancellation propagates; otherwise the Exception
                    // catch below would turn it into a decode_error.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure<JsonObject>(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            status,
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            // The outer catches run in a deliberate order. Cancellation comes first so it is never
            // wrapped, then ResponseException for a client that throws on the status. Timeouts
            // come before IOException because Ktor's HttpRequestTimeoutException is an IOException
            // and would otherwise be reported as network_error.
            throw e
        } catch (e: ResponseException) {
            // apiErrorForResponseException builds the error from the thrown response and is given
            // TAG and op for its own logging.
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            // The I/O exception is kept as the cause; a null message falls back to fixed text.
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Anything not matched above, including errors raised while the request body is
            // serialized, is reported as network_error.
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Envelope checks and payload decoding happen only after the HTTP outcome is settled; a
        // failed result skips both.
        return result.mapTicketEnvelope("createTicket")
    }

    /**
     * Excerpt of SupportNetwork: the part that requests the support ticket list,
     * turns the HTTP outcome into a result, and maps the reply envelope.
     * Members used here but declared in other parts of the class:
     *   private fun url(path: String): String
     *   private fun <T> Result<JsonObject>.mapEnvelope(method: String, transform: (JsonObject) -> T): Result<T>
     */

    override suspend fun retrieveTicketsAsync(request: RetrieveSupportTicketsRequest): Result<SupportTicketListResponse> {
        // The list is fetched with a POST to `tickets/list`, so the request's fields travel as a
        // JSON body rather than as query parameters.
        val urlString = url("list")
        val wire = request.toWire()
        // Sent with a fresh key like every POST here, even though this call only reads tickets.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "SupportNetwork"
        val operation = "retrieveTickets"

        val result: Result<JsonObject> = try {
            val response = seldaroClient.post {
                url(urlString)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(wire)
            }
            val statusCode = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            // The read failure is tested with exceptionOrNull first, so the getOrThrow below can
            // only return a value and never throws.
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                // The branches run in the same order as in createTicketAsync: a non-2xx status
                // wins over a blank body, and a blank body wins over a decode attempt.
                when {
                    !response.status.isSuccess() -> {
                        SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                        Result.failure(apiErrorForErrorBody(statusCode, body))
                    }
                    body.isBlank() -> {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", statusCode)
                        )
                    }
                    else -> try {
                        // Uses the explicit JsonObject serializer, which gives the same result as
                        // the reified decodeFromString<JsonObject> used in other methods.
                        val obj = json.decodeFromString(JsonObject.serializer(), body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(obj)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // ResponseException covers a client that throws on the status instead of returning the
            // response, which the status branch above handles.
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

        // The transform runs inside mapEnvelope's runCatching. A payload that is not an array, or
        // an element that is not an object or fails to decode, fails the whole list call instead
        // of skipping that one ticket.
        return result.mapEnvelope("retrieveTickets") { obj ->
            // payload is an array of tickets; each one is remapped before decoding
            val tickets = obj["payload"]?.takeIf { it !is JsonNull }?.jsonArray?.map { el ->
                val normalized = SupportWire.remapTicketJson(el.jsonObject)
                // The serializer sees the remapped object, which matches the single-ticket path in
                // mapTicketEnvelope.
                json.decodeFromJsonElement(SupportTicket.serializer(), normalized)
            } ?: emptyList()
            // Status and message come from the envelope itself. An envelope with no payload, or a
            // JSON null payload, still succeeds with an empty list.
            SupportTicketListResponse(
                status = SupportWire.envelopeStatus(obj),
                message = SupportWire.envelopeMessage(obj),
                payload = tickets,
            )
        }
    }

    /**
     * Posts the ticket update with a fresh idempotency key, decodes the body as a
     * [JsonObject] and maps the envelope to a [SupportTicketResponse].
     */
    override suspend fun updateTicketAsync(request: UpdateSupportTicketRequest): Result<SupportTicketResponse> {
        // The ticket id is spliced into the path, so id `42` targets `tickets/42/update`.
        val fullUrl = url("${request.id}/update")
        val body = request.toWire()
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "SupportNetwork"
        val operation = "updateTicket"
        val result: Result<JsonObject> = try {
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(fullUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                // A read failure is returned untouched, so it reaches the caller as whatever the
                // reader produced, not necessarily as an ApiError.
                Result.failure(bodyError)
            } else {
                val text = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, text))
                } else if (text.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString(JsonObject.serializer(), text)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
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
        // Shares mapTicketEnvelope with the other single-ticket calls, so an update reply must
        // carry a ticket object, or no payload, under `payload`.
        return result.mapTicketEnvelope("updateTicket")
    }

    /**
     * Assigns a support ticket. Every failure (HTTP error, blank or undecodable
     * body, timeout, I/O, anything else) is turned into a failed [Result].
     */
    override suspend fun assignTicketAsync(
        request: AssignSupportTicketRequest
    ): Result<SupportTicketResponse> {
        val method = "assignTicket"
        val url = url(request.id + "/assign")
        // Only assignedTo is sent in the body, because the ticket id travels in the path. For
        // example, id `42` posts to `tickets/42/assign`.
        val body = WireAssignTicketRequest(request.assignedTo)
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "SupportNetwork"
        val envelope: Result<JsonObject> = try {
            // From here on the local `url` string shadows the url() helper, so the helper cannot
            // be called again in this method.
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            val status = response.status.value
            // fold replaces the exceptionOrNull/getOrThrow pair used in other methods. onSuccess
            // classifies the text, and onFailure re-wraps the read error unchanged.
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { text ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, text))
                    } else if (text.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    } else {
                        try {
                            val payload = json.decodeFromString<JsonObject>(text)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(payload)
                        } catch (exception: CancellationException) {
                            // Cancellation thrown while decoding must escape the fold as well, so
                            // it is rethrown here and again by the outer catch.
                            throw exception
                        } catch (exception: Exception) {
                            SeldaroLogger.e(
                                tag,
                                "$method: 2xx body failed to decode: ${exception.message}",
                                exception,
                            )
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${exception.message}",
                                    status,
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: ResponseException) {
            Result.failure(apiErrorForResponseException(exception, tag, method))
        } catch (exception: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${exception.message}", exception)
            Result.failure(
                ApiError.Timeout(
                    message = exception.message ?: "Request timed out",
                    cause = exception,
                )
            )
        } catch (exception: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${exception.message}", exception)
            Result.failure(
                ApiError.Network("network_error", exception.message ?: "Network I/O error", exception)
            )
        } catch (exception: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${exception.message}", exception)
            Result.failure(
                ApiError.Network("network_error", exception.message ?: "Network request failed", exception)
            )
        }
        // Envelope mapping comes after the transport outcome, so a server-reported failure in a
        // 2xx reply is also returned as a failed result.
        return envelope.mapTicketEnvelope("assignTicket")
    }

    /**
     * Members declared elsewhere in this class and used here:
     *
     *     fun url(path: String): String
     *     fun Result<JsonObject>.mapTicketEnvelope(method: String): Result<SupportTicketResponse?>
     */

    override suspend fun resolveTicketAsync(request: ResolveSupportTicketRequest): Result<SupportTicketResponse?> {
        // The declared nullable result type accepts the non-null response from mapTicketEnvelope
        // unchanged.
        val operation = "resolveTicket"
        val endpoint = url("${request.id}/status")
        // Resolving is expressed as a status change: the body carries the fixed status RESOLVED
        // together with the caller's resolution, and it is posted to `{id}/status`.
        val body =
            WireChangeStatusRequest(
                status = "RESOLVED",
                resolution = request.resolution,
            )
        val idempotencyKey = IdempotencyKey.fresh()
        val envelope: Result<JsonObject> =
            try {
                val response =
                    seldaroClient.post {
                        this.method = HttpMethod.Post
                        url(endpoint)
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", idempotencyKey)
                        setBody(body)
                    }
                val status = response.status.value
                // Uses the TAG constant, whose text is the same as the literal tags in the sibling
                // methods, so all of them log under one tag.
                val read = readCappedResponseBody(response, TAG, operation)
                val readError = read.exceptionOrNull()
                if (readError != null) {
                    Result.failure(readError)
                } else {
                    val text = read.getOrThrow()
                    // A non-2xx reply is classified from its body text through
                    // apiErrorForErrorBody, even when that text is blank.
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, text))
                    } else if (text.isBlank()) {
                        SeldaroLogger.e(TAG, "$operation: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            val obj = json.decodeFromString(JsonObject.serializer(), text)
                            SeldaroLogger.d(TAG, "$operation: success")
                            Result.success(obj)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: " + e.message, status),
                            )
                        }
                    }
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
                Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
            }
        // A missing or null payload in a successful envelope gives a response whose payload is
        // null.
        return envelope.mapTicketEnvelope("resolveTicket")
    }

    override suspend fun closeTicketAsync(
        request: CloseSupportTicketRequest,
    ): Result<SupportTicketResponse> {
        val op = "closeTicket"
        val endpoint = url("${request.id}/close")
        // Default-constructed body: it sends whatever defaults WireChangeStatusRequest declares,
        // and the route alone says the ticket is to be closed.
        val body = WireChangeStatusRequest()
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "SupportNetwork"
        val result: Result<JsonObject> = try {
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, op)
            // Read failures are returned before the status is examined, the same as in every other
            // request method here.
            val readError = bodyResult.exceptionOrNull()
            if (readError != null) {
                Result.failure(readError)
            } else {
                val text = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, text))
                } else if (text.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status),
                    )
                } else {
                    try {
                        val decoded = json.decodeFromString(JsonObject.serializer(), text)
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: " + e.message,
                                status,
                            ),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e),
            )
        }
        // Same mapping as resolve and reopen, so a close reply is decoded into the same
        // SupportTicketResponse shape.
        return result.mapTicketEnvelope("closeTicket")
    }

    // Declared in other parts of this class:
    //   fun getJson(): Json
    //   private fun url(path: String): String
    //   private fun Result<Any?>.mapTicketEnvelope(method: String): Result<SupportTicketResponse>

    public override suspend fun reopenTicketAsync(request: ReopenSupportTicketRequest): Result<SupportTicketResponse> {
        // POST {id}/reopen with an empty status-change body.
        val endpoint = url("${request.id}/reopen")
        val body = WireChangeStatusRequest()
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "SupportNetwork"
        val method = "reopenTicket"
        val raw: Result<JsonObject> = try {
            // The request is assembled in a standalone HttpRequestBuilder and then handed to post,
            // which applies it; one builder is made per call.
            val builder = HttpRequestBuilder().apply {
                // The `this.` qualifier is required here, because the local val `method` holds the
                // operation name and an unqualified assignment would target that String.
                this.method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            val response: HttpResponse = seldaroClient.post(builder)
            val status = response.status.value
            // The same classification as the other methods, written with fold; onFailure hands the
            // read error back unchanged.
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { text ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, text))
                    } else if (text.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            val decoded = json.decodeFromString(JsonObject.serializer(), text)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Maps the envelope into a SupportTicketResponse after the reopen reply has been
        // classified.
        return raw.mapTicketEnvelope("reopenTicket")
    }

    suspend override fun addCommentAsync(
        request: AddTicketCommentRequest,
    ): Result<TicketCommentResponse> {
        // Copies the five caller fields into the wire type; ticketId is not part of the body and
        // is used only in the path.
        val wire = WireCreateCommentRequest(
            body = request.body,
            isInternal = request.isInternal,
            attachments = request.attachments,
            authorId = request.authorId,
            authorName = request.authorName,
        )
        // For example, ticket `42` posts to `tickets/42/comments/create`.
        val endpoint = url("${request.ticketId}/comments/create")
        // A fresh key per call, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "SupportNetwork"
        val operation = "addComment"
        // A local alias for the shared decoder; it is the same instance that commentResponseOf
        // uses.
        val decoder = json
        val raw: Result<JsonObject> = try {
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(wire)
            }
            val status = response.status.value
            // Both the HTTP-level and the read-level failures settle into `raw` before any
            // envelope handling.
            readCappedResponseBody(response, tag, operation).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status),
                        )
                    } else {
                        try {
                            val decoded = decoder.decodeFromString<JsonObject>(body)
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
                                    status,
                                ),
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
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
        // Uses mapEnvelope rather than mapTicketEnvelope because the payload is a single comment.
        // A non-success envelope still fails before commentResponseOf runs.
        return raw.mapEnvelope("addComment") { obj ->
            commentResponseOf(obj)
        }
    }

    // Maps an add-comment envelope; a missing or null `payload` yields no comment.
    private fun commentResponseOf(obj: JsonObject): TicketCommentResponse {
        // A payload that is present but not a JSON object makes jsonObject throw, and because this
        // runs inside mapEnvelope's runCatching, the result becomes a failure. Unlike tickets, the
        // comment is decoded without remapping.
        val comment = obj["payload"]
            ?.takeUnless { it is JsonNull }
            ?.let { json.decodeFromJsonElement<TicketComment>(it.jsonObject) }
        // The arguments are positional, in the order status, message, comment.
        return TicketCommentResponse(
            SupportWire.envelopeStatus(obj),
            SupportWire.envelopeMessage(obj),
            comment,
        )
    }

    // Fetches a ticket's comments; transport, HTTP and decode failures are returned as ApiError failures.
    override suspend fun retrieveCommentsAsync(request: RetrieveTicketCommentsRequest): Result<TicketCommentListResponse> {
        val tag = "SupportNetwork"
        val method = "retrieveComments"
        // This is the only GET and the only call sent without a body or an idempotency key. The
        // ticket id goes into the path as `{ticketId}/comments`.
        val result: Result<JsonObject> = try {
            val response = seldaroClient.get(url("${request.ticketId}/comments"))
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, method)
            val failure = bodyResult.exceptionOrNull()
            if (failure != null) {
                Result.failure(failure)
            } else {
                val body = bodyResult.getOrThrow()
                // Even a GET can get a non-2xx reply, and it is classified from its body the same
                // way as the POST replies.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val obj = json.decodeFromString<JsonObject>(body)
                        SeldaroLogger.d(tag, "$method: success")
                        Result.success(obj)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Decodes the payload as a whole List<TicketComment>, so a non-array payload or a single
        // bad element fails the entire result. orEmpty turns a missing or null payload into an
        // empty list.
        return result.mapEnvelope("retrieveComments") { obj ->
            val comments = obj["payload"]
                ?.takeUnless { it is JsonNull }
                ?.let { json.decodeFromJsonElement<List<TicketComment>>(it) }
                .orEmpty()
            TicketCommentListResponse(
                SupportWire.envelopeStatus(obj),
                SupportWire.envelopeMessage(obj),
                comments,
            )
        }
    }

    /**
     * Builds the same TicketCommentListResponse as retrieveCommentsAsync's transform, but element
     * by element. jsonArray and jsonObject throw on a non-array payload or a non-object element,
     * and those exceptions propagate to the caller.
     */
    private fun parseCommentsEnvelope(obj: JsonObject): TicketCommentListResponse {
        val commentsArray = obj["payload"]
            ?.takeIf { it !is JsonNull }
            ?.jsonArray
        val comments = commentsArray?.map { element ->
            json.decodeFromJsonElement(TicketComment.serializer(), element.jsonObject)
        } ?: emptyList()

        return TicketCommentListResponse(
            status = SupportWire.envelopeStatus(obj),
            message = SupportWire.envelopeMessage(obj),
            payload = comments,
        )
    }

    /**
     * POST envelope: read raw body, decode as [JsonObject]. Non-2xx → `ApiError`. Blank 2xx → server error.
     */
    private suspend inline fun <reified B> postEnvelope(
        method: String,
        apiRoute: String,
        body: B,
    ): Result<JsonObject> {
        // Generic form of the request-and-classify steps that the methods above write inline. It
        // is inline with a reified body type so setBody can capture B's type for serialization. It
        // yields only the decoded object, so callers still apply mapEnvelope.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient

            // apiRoute is posted as given and does not go through url(), so the caller supplies
            // the full endpoint.
            client
                .post(apiRoute) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(body)
                }
                .run {
                    val responseStatus = status.value
                    // The `return`s inside run and getOrElse leave postEnvelope itself, which
                    // inline lambdas allow, and each early return skips every check after it.
                    val rawBody = readCappedResponseBody(this, "SupportNetwork", method).getOrElse {
                        return Result.failure(it)
                    }

                    // Same order as the inline methods: the status first, then a blank body, then
                    // decoding.
                    if (!status.isSuccess()) {
                        SeldaroLogger.e("SupportNetwork", "$method: HTTP error ($responseStatus)")
                        return Result.failure(apiErrorForErrorBody(responseStatus, rawBody))
                    }

                    if (rawBody.isBlank()) {
                        SeldaroLogger.e("SupportNetwork", "$method: blank response body")
                        return Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                httpCode = responseStatus,
                            ),
                        )
                    }

                    // Only this final try produces the value of run, which becomes the result of
                    // the outer try.
                    try {
                        val element = json.decodeFromString<JsonObject>(rawBody)
                        SeldaroLogger.d("SupportNetwork", "$method: success")
                        Result.success(element)
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (e: Exception) {
                        SeldaroLogger.e("SupportNetwork", "$method: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpCode = responseStatus,
                            ),
                        )
                    }
                }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            // Transport-level outcomes are classified the same way as in the inline methods, in
            // the same catch order.
            Result.failure(apiErrorForResponseException(e, "SupportNetwork", method))
        } catch (e: HttpRequestTimeoutException) {
            val msg = "$method timed out: ${e.message}"
            SeldaroLogger.e("SupportNetwork", msg, e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            val msg = "$method I/O error: ${e.message}"
            SeldaroLogger.e("SupportNetwork", msg, e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e("SupportNetwork", "$method failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e),
            )
        }
    }

    private fun <T> Result<JsonObject>.mapEnvelope(
        method: String,
        transform: (JsonObject) -> T,
    ): Result<T> {
        // A failure passes through with its original exception, so transport and HTTP errors keep
        // their type and are not relabelled here.
        if (this.isFailure) {
            return Result.failure(this.exceptionOrNull()!!)
        }
        val result = this
        // runCatching turns both the envelope error thrown below and any exception from transform
        // into a failed result.
        return runCatching {
            val obj = result.getOrThrow()
            // A 2xx reply can still report failure inside its envelope, and
            // SupportWire.isSuccessEnvelope makes that decision.
            if (!SupportWire.isSuccessEnvelope(obj)) {
                val status = SupportWire.envelopeStatus(obj)
                SeldaroLogger.e("SupportNetwork", "$method: server reported failure (status=$status)")
                val serverMessage = SupportWire.envelopeMessage(obj)
                // httpCode is always 200 here, whatever the actual 2xx status was. A blank server
                // message falls back to text that embeds the envelope status.
                throw ApiError.Server(
                    code = "server_reported_error",
                    message = serverMessage.ifBlank { "Server reported failure (status=$status)" },
                    httpCode = 200,
                )
            }
            transform(obj)
        }
    }

    /**
     * Used by every single-ticket call. A missing or JSON null payload gives a null ticket, and an
     * object is remapped by SupportWire.remapTicketJson and decoded as SupportTicket. Any other
     * JSON kind makes jsonObject throw, which mapEnvelope turns into a failure.
     */
    private fun Result<JsonObject>.mapTicketEnvelope(
        method: String,
    ): Result<SupportTicketResponse> =
        mapEnvelope(method) { obj ->
            val payload = obj["payload"]
                ?.takeIf { it !is JsonNull }
                ?.jsonObject
                ?.let { ticketJson ->
                    json.decodeFromJsonElement(
                        SupportTicket.serializer(),
                        SupportWire.remapTicketJson(ticketJson),
                    )
                }
            // Status and message are copied from the envelope, so a successful reply with no
            // ticket still carries the server's message.
            SupportTicketResponse(
                status = SupportWire.envelopeStatus(obj),
                message = SupportWire.envelopeMessage(obj),
                payload = payload,
            )
        }
}
