/*
 * Client for the program REST endpoints: each method POSTs a JSON request to a route under
 * "/api/program/" on the shared seldaroClient with an Idempotency-Key header, and returns a Kotlin
 * Result instead of throwing. Each call runs the same pipeline: resolve the endpoint through
 * SeldaroConfig, send, and read the body with readCappedResponseBody. A non-2xx status maps
 * through apiErrorForErrorBody, a blank 2xx body becomes "empty_response", and any other body is
 * decoded with decoder. The Result then goes to failOnErrorEnvelope with selectors for the reply's
 * status and message. Thrown failures map to ApiError types in a fixed catch order, and the catch
 * chain rethrows only coroutine cancellation. Most methods spell the pipeline out inline, while
 * getStepsAsync and loadByFacilityAsync hand it to the private guardedRequest and supply only the
 * request and the decode step.
 */
package com.seldaro.core.feature.program.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.BaseNetwork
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
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.decodeFromString
import com.seldaro.core.di.SeldaroKoin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.engine.HttpClientEngine
import kotlinx.serialization.json.Json
import kotlin.Result

/**
 * Implements IProgramNetwork on BaseNetwork and keeps no instance fields of its own: each method
 * creates its key, resolves its endpoint and captures decoder per call. Apart from getStepsAsync
 * and loadByFacilityAsync, every public method takes one request object and sends it unchanged as
 * the JSON body, so the request types decide what goes over the wire.
 */
class ProgramNetwork : BaseNetwork(), IProgramNetwork {
    /**
     * Posts to the "browse" route and yields a ProgramCardListResponse. For a 200 reply with a
     * valid JSON body, the capped read succeeds and exceptionOrNull is null, so getOrThrow returns
     * the text. The status passes, the text is not blank and decoding succeeds. The success Result
     * then goes through failOnErrorEnvelope before it is returned.
     */
    override suspend fun browseAsync(request: BrowseProgramRequest): Result<ProgramCardListResponse> {
        // A new key per call, made outside the try: two browse calls with equal requests carry
        // different Idempotency-Key values. Only getStepsAsync and loadByFacilityAsync let a
        // caller pass a key to reuse across retries.
        val requestKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "ProgramNetwork"
        val op = "browse"
        val outcome: Result<ProgramCardListResponse> = try {
            // Resolved inside the try, so if SeldaroConfig or the lookup throws, the final
            // Throwable catch turns it into network_error instead of letting it escape. The first
            // argument is the service path and the second the route, here "browse".
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "browse")
            // setBody with a request object needs a JSON converter installed on the client;
            // contentType is set first so the object is serialized as application/json. The header
            // name is the same literal in every method of this class.
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestKey)
                setBody(request)
            }
            // The numeric status is read before the body so the error, empty and decode branches
            // can all report it; for a 201 reply, any ApiError.Server built below carries 201.
            val statusCode = response.status.value
            // Yields a Result<String> rather than throwing for a failed read; that failure is
            // returned as it is, without being wrapped in an ApiError here.
            val bodyResult = readCappedResponseBody(response, tag, op)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                // Status is tested before blankness. A 404 with an empty body goes to
                // apiErrorForErrorBody(404, ""), while a 204 with no body, or a 200 whose body is
                // only whitespace, becomes empty_response with httpCode 204 or 200. isSuccess
                // covers 200 through 299, so any other code, 3xx included, takes the error-body
                // path.
                if (!response.status.isSuccess()) {
                    // Only the code is logged; the body text goes into apiErrorForErrorBody, not
                    // into the log line.
                    SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
                } else {
                    try {
                        // Malformed JSON, a missing required field or a value of the wrong type
                        // makes kotlinx.serialization throw; the catches below keep that inside
                        // the method and report it as decode_error with the 2xx status.
                        val decoded = json.decodeFromString<ProgramCardListResponse>(body)
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Outer counterpart of the same rule: without this first catch, the Throwable catch at
            // the end would swallow cancellation of the post or the body read and return
            // network_error, leaving the caller's coroutine running as if the call had merely
            // failed.
            throw e
        } catch (e: ResponseException) {
            // When the client validates responses, Ktor throws ResponseException from post for a
            // non-2xx status before this method reads the body. That case is mapped by
            // apiErrorForResponseException, while a non-2xx status seen in the inline check above
            // is mapped by apiErrorForErrorBody.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            // A timeout gets its own ApiError type and keeps the exception as cause; a timeout
            // exception with no message gets "Request timed out".
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Other I/O failures, such as a refused connection or an unknown host, become
            // network_error with the exception's message, or "Network I/O error" when that message
            // is null.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Catch-all for anything the earlier clauses miss, Errors included, so the method
            // returns a failure instead of throwing. It shares the network_error code with the I/O
            // case and differs only in the fallback message.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A 2xx body may still carry an error envelope; turn it into a failure.
        return outcome.failOnErrorEnvelope(
            "ProgramNetwork",
            "browse",
            { it.status },
            { it.message },
        )
    }

    /**
     * TAG is read only by listSubmissionsAsync; the other methods pass the same "ProgramNetwork"
     * literal. shared() resolves the instance from the global Koin container, so Koin has to be
     * started with a ProgramNetwork definition before it is called.
     */
    companion object {
        /** Root-scope singleton for composition roots / non-injection code. */
        fun shared(): ProgramNetwork = KoinPlatform.getKoin().get()

        private const val TAG = "ProgramNetwork"
    }

    // POSTs the request with a fresh idempotency key and maps every outcome, including
    // transport failures, to a Result before checking the reply's error envelope.
    override suspend fun createAsync(request: CreateProgramRequest): Result<ProgramResponse> {
        // Posts to "create" and decodes a ProgramResponse. Because the key is fresh here, a caller
        // that retries a failed createAsync sends a new Idempotency-Key, so the header alone does
        // not tie the retry to the first attempt.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "ProgramNetwork"
        val operation = "create"

        val result: Result<ProgramResponse> = try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "create")
            // The lambda form with url(endpoint) builds the same request as post(endpoint) { ... }
            // in browseAsync; method is set to POST, the value post uses anyway.
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // fold keeps the read and the checks in one expression: onSuccess runs the status,
            // blank and decode chain, and onFailure passes the read error on. The fold's value is
            // the try's value, so anything thrown inside onSuccess still reaches the catches
            // below.
            readCappedResponseBody(response, tag, operation).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    } else {
                        try {
                            // Explicit-serializer form of decodeFromString; it decodes the body
                            // the same way as the reified call in browseAsync.
                            val decoded = json.decodeFromString(ProgramResponse.serializer(), body)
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
                                )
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

        // Trailing-lambda form of the call: { it.message } is the message selector, in the same
        // position as in the other methods.
        return result.failOnErrorEnvelope("ProgramNetwork", "create", { it.status }) { it.message }
    }

    /**
     * Network layer for the "/api/program/" microservice.
     *
     *   - updateAsync  → POST /api/program/update
     *
     * Usage — resolve through Koin:
     *
     *   val network = ProgramNetwork.shared()
     *   val result  = network.updateAsync( UpdateProgramRequest( ... ) )
     *
     * Failures are returned as [ApiError] values inside the [Result];
     * only cancellation is rethrown.
     */

    override suspend fun updateAsync(request: UpdateProgramRequest): Result<ProgramResponse> {
        val tag = "ProgramNetwork"
        val operation = "update"
        val idempotencyKey: String = IdempotencyKey.fresh()
        // The local val decoder reads the member of the same name: a Kotlin local is not in scope
        // in its own initializer, so the right-hand side is not a self-reference.
        val decoder = decoder

        val result: Result<ProgramResponse> = try {
            val httpClient: HttpClient = seldaroClient
            // Endpoint for the "update" route; like the send itself, it is looked up inside the
            // try, so a lookup failure becomes network_error.
            val restApiEndPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "update")

            val httpResponse: HttpResponse = httpClient.post {
                method = HttpMethod.Post
                url(restApiEndPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = httpResponse.status.value
            val bodyResult = readCappedResponseBody(httpResponse, tag, operation)
            // Same fold shape as createAsync, with the read result held in bodyResult first; a
            // read failure becomes the method's result through onFailure.
            bodyResult.fold(
                onSuccess = { bodyText ->
                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$operation: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, bodyText))
                    } else if (bodyText.isBlank()) {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                httpCode = httpCode,
                            ),
                        )
                    } else {
                        try {
                            // Reified form; a 2xx body that lacks a field ProgramResponse requires
                            // fails here and becomes decode_error carrying that 2xx code.
                            val decoded: ProgramResponse = decoder.decodeFromString<ProgramResponse>(bodyText)
                            SeldaroLogger.d(tag, "$operation: success")
                            Result.success(decoded)
                        } catch (ce: CancellationException) {
                            throw ce
                        } catch (e: Exception) {
                            // The error carries only the decoder's message, never `bodyText`.
                            SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${e.message}",
                                    httpCode = httpCode,
                                ),
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }

        // tag and operation hold "ProgramNetwork" and "update", the same strings used in the log
        // lines above, so the helper receives the names those lines use.
        return result.failOnErrorEnvelope(tag, operation, { it.status }, { it.message })
    }

    /**
     * Posts to "publish" and decodes a ProgramResponse, branching on exceptionOrNull like
     * browseAsync rather than using fold.
     */
    override suspend fun publishAsync(request: PublishProgramRequest): Result<ProgramResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "ProgramNetwork"
        val op = "publish"

        val base: Result<ProgramResponse> = try {
            // The endpoint lookup is an argument of post and still inside the try, so a failure
            // there is caught in the same way as one in the send.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "publish")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, op)
            val readError = bodyResult.exceptionOrNull()
            if (readError != null) {
                Result.failure(readError)
            } else {
                // getOrThrow cannot throw here: this branch runs only when readError is null.
                val text = bodyResult.getOrThrow()
                // A 503 with a plain-text body maps through apiErrorForErrorBody(503, text), and a
                // 200 whose text is "   " becomes empty_response with httpCode 200.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, text))
                } else if (text.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString<ProgramResponse>(text)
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
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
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

        // payload is the decoded ProgramResponse; its message field is the second selector for the
        // envelope check.
        return base.failOnErrorEnvelope(tag, op, { it.status }) { payload -> payload.message }
    }

    /**
     * Posts a ProgramIdRequest to "delete" and decodes a ProgramAckResponse. The labelled run
     * turns the whole try into one block that yields outcome, so the body read can exit early with
     * return@outcome.
     */
    override suspend fun deleteAsync(request: ProgramIdRequest): Result<ProgramAckResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "ProgramNetwork"
        val operation = "delete"
        val outcome: Result<ProgramAckResponse> = run outcome@{
            try {
                val client = seldaroClient
                val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "delete")
                val response = client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val status = response.status.value
                // A failed body read is handed on as the result
                val body = readCappedResponseBody(response, tag, operation).getOrElse { return@outcome Result.failure(it) }
                // A 401 reply maps through apiErrorForErrorBody(401, body) whether or not the body
                // is blank; a 204 with no body becomes empty_response.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString<ProgramAckResponse>(body)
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
        }
        return outcome.failOnErrorEnvelope(tag, operation, { it.status }, { it.message })
    }


    // ==================== Get Program ====================

    override suspend fun getAsync(request: ProgramIdRequest): Result<ProgramDetailResponse> {
        // Posts a ProgramIdRequest to the "get" route and decodes a ProgramDetailResponse. The
        // request is built as a separate HttpRequestBuilder instead of inside a post lambda.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = decoder
        val tag = "ProgramNetwork"
        val methodName = "get"
        val result: Result<ProgramDetailResponse> = try {
            // methodName is also the route, so one string names the endpoint, the log lines and
            // the read.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", methodName)
            // The builder is filled in step by step and then handed to post(builder), which sends
            // it as POST; its content type, key header and body match those of the lambda form
            // used elsewhere.
            val builder = HttpRequestBuilder()
            builder.method = HttpMethod.Post
            builder.url(endpoint)
            builder.contentType(ContentType.Application.Json)
            builder.header("Idempotency-Key", idempotencyKey)
            builder.setBody(request)
            val response: HttpResponse = seldaroClient.post(builder)
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, methodName)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$methodName: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$methodName: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = decoder.decodeFromString(ProgramDetailResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$methodName: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$methodName: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, methodName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$methodName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$methodName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$methodName failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // These literals equal tag and methodName above.
        return result.failOnErrorEnvelope("ProgramNetwork", "get", { it.status }, { it.message })
    }

    /**
     * Posts the list request and maps every outcome (HTTP error, blank or undecodable body,
     * timeout, I/O or other failure) to a [Result].
     */
    override suspend fun listAsync(request: ListProgramRequest): Result<ProgramListResponse> {
        // Posts a ListProgramRequest to "list" and decodes a ProgramListResponse; the fold yields
        // the result with the same branch order as createAsync.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "ProgramNetwork"
        val operation = "list"
        val result: Result<ProgramListResponse> = try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "list")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // onSuccess receives the body text, and onFailure below passes the read error on
            // unchanged.
            readCappedResponseBody(response, tag, operation).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    } else {
                        try {
                            // A 200 body that does not match ProgramListResponse lands in the
                            // catch below as decode_error with httpCode 200.
                            val decoded = json.decodeFromString<ProgramListResponse>(body)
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
                },
                onFailure = { error -> Result.failure(error) }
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
        return result.failOnErrorEnvelope("ProgramNetwork", "list", { it.status }, { it.message })
    }

    /**
     * Loads a program's steps from the "steps/load" route, wrapping programId in a
     * LoadProgramStepsRequest. Unlike the overrides, it takes an optional key: passing the same
     * non-null key on each retry repeats the Idempotency-Key header, while null gets a fresh one
     * per call.
     */
    suspend fun getStepsAsync(
        programId: String,
        idempotencyKey: String?,
    ): Result<ProgramStepListResponse> {
        val key = idempotencyKey ?: IdempotencyKey.fresh()
        // guardedRequest does the send, capped read, status and blank checks and the catch chain.
        // This method supplies only the request and the decode step, then applies
        // failOnErrorEnvelope to whatever comes back, failures included.
        return guardedRequest(
            serviceTag = "ProgramNetwork",
            operation = "loadSteps",
            requestOutcome = {
                seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "steps/load")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(LoadProgramStepsRequest(programId))
                }
            },
            decode = { body, status ->
                val decoder = decoder
                try {
                    val result = decoder.decodeFromString(ProgramStepListResponse.serializer(), body)
                    // Unlike the success lines of the other methods, this one also logs programId.
                    SeldaroLogger.d("ProgramNetwork", "loadSteps: success - programId=$programId")
                    Result.success(result)
                } catch (e: CancellationException) {
                    // Rethrown here and again by guardedRequest's first catch; without it, the
                    // Exception catch below would report cancellation as decode_error.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(
                        "ProgramNetwork",
                        "loadSteps: 2xx body failed to decode: ${e.message}",
                        e,
                    )
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = status,
                        ),
                    )
                }
            },
        ).failOnErrorEnvelope(
            "ProgramNetwork",
            "loadSteps",
            { it.status },
            { it.message },
        )
    }

    /**
     * Posts a SaveStepsRequest to "steps/save" and decodes a ProgramStepListResponse, writing the
     * checks as early returns from an unlabelled run rather than as an if-else chain.
     */
    override suspend fun saveStepsAsync(
        request: SaveStepsRequest,
    ): Result<ProgramStepListResponse> {
        val key = IdempotencyKey.fresh()
        val decoder = decoder
        val outcome: Result<ProgramStepListResponse> = try {
            // return@run leaves only this lambda, and its value becomes outcome; the run sits
            // inside the try, so the catches below still cover it.
            run {
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "steps/save"))
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val status = response.status.value
                // The body is read with a size cap; a read failure is returned as is.
                val body = readCappedResponseBody(response, "ProgramNetwork", "saveSteps")
                    .getOrElse { return@run Result.failure(it) }
                // Same order as elsewhere, status before blankness: a 500 with an empty body
                // returns apiErrorForErrorBody(500, ""), never empty_response.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ProgramNetwork", "saveSteps: HTTP error ($status)")
                    return@run Result.failure(apiErrorForErrorBody(status, body))
                }
                // Reached only for a 2xx status; a 204 with no body returns empty_response with
                // httpCode 204.
                if (body.isBlank()) {
                    SeldaroLogger.e("ProgramNetwork", "saveSteps: blank response body")
                    return@run Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = status,
                        ),
                    )
                }
                try {
                    val result = decoder.decodeFromString(ProgramStepListResponse.serializer(), body)
                    SeldaroLogger.d("ProgramNetwork", "saveSteps: success")
                    Result.success(result)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(
                        "ProgramNetwork",
                        "saveSteps: 2xx body failed to decode: ${e.message}",
                        e,
                    )
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = status,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "ProgramNetwork", "saveSteps"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("ProgramNetwork", "saveSteps timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e("ProgramNetwork", "saveSteps I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e("ProgramNetwork", "saveSteps failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
        return outcome.failOnErrorEnvelope(
            "ProgramNetwork",
            "saveSteps",
            { it.status },
            { it.message },
        )
    }

    /**
     * Posts a fixed ProgramSearchRequest with action LIST to the "search" route and decodes a
     * ProgramListResponse. It takes no request data, only an optional key handled as in
     * getStepsAsync.
     */
    suspend fun loadByFacilityAsync(
        idempotencyKey: String?,
    ): Result<ProgramListResponse> {
        val key = idempotencyKey ?: IdempotencyKey.fresh()
        return guardedRequest(
            serviceTag = "ProgramNetwork",
            operation = "loadByFacility",
            requestOutcome = {
                seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "search")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    // The body is built here rather than passed in, so every call sends the same
                    // request fields.
                    setBody(ProgramSearchRequest(action = ProgramApiAction.LIST))
                }
            },
            decode = { body, status ->
                val decoder = decoder
                try {
                    val result = decoder.decodeFromString(ProgramListResponse.serializer(), body)
                    // payload.size is read only after decoding has succeeded; a payload of 3
                    // entries logs "loadByFacility: success - 3 programs".
                    SeldaroLogger.d("ProgramNetwork", "loadByFacility: success - ${result.payload.size} programs")
                    Result.success(result)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(
                        "ProgramNetwork",
                        "loadByFacility: 2xx body failed to decode: ${e.message}",
                        e,
                    )
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = status,
                        ),
                    )
                }
            },
        ).failOnErrorEnvelope(
            "ProgramNetwork",
            "loadByFacility",
            { it.status },
            { it.message },
        )
    }

    /**
     * Posts a ProgramIdRequest to "steps/list" and decodes a ProgramStepListResponse. It tests
     * success first and handles the blank and decode cases inside that branch; each case ends the
     * same way as in the other methods.
     */
    override suspend fun listStepsAsync(request: ProgramIdRequest): Result<ProgramStepListResponse> {
        val requestId = IdempotencyKey.fresh()
        val json = decoder
        val fn = "listSteps"
        val source = "ProgramNetwork"
        val result: Result<ProgramStepListResponse> = try {
            // The attempt label lets the read and blank checks return early with a failure; the
            // lambda's value becomes result.
            run attempt@{
                val client = seldaroClient
                val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "steps/list")
                val response = client.post(endPoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", requestId)
                    setBody(request)
                }
                val httpStatus = response.status.value

                // A failed body read is passed on as it is.
                val body = readCappedResponseBody(response, source, fn).getOrElse { return@attempt Result.failure(it) }
                // A 500 with a blank body goes to the else branch and apiErrorForErrorBody(500,
                // ""), since blankness is tested only for 2xx. A 200 with "" becomes
                // empty_response with httpCode 200.
                if (response.status.isSuccess()) {
                    if (body.isBlank()) {
                        SeldaroLogger.e(source, "$fn: blank response body")
                        return@attempt Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", httpStatus)
                        )
                    }
                    try {
                        val deserialized = json.decodeFromString<ProgramStepListResponse>(body)
                        SeldaroLogger.d(source, "$fn: success")
                        Result.success(deserialized)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // 2xx with an undecodable body is reported as a server error.
                        SeldaroLogger.e(source, "$fn: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpStatus)
                        )
                    }
                } else {
                    SeldaroLogger.e(source, "$fn: HTTP error (${httpStatus})")
                    Result.failure(apiErrorForErrorBody(httpStatus, body))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, source, fn))
        } catch (e: HttpRequestTimeoutException) {
            // Caught before the IOException fallback: HttpRequestTimeoutException is an IOException.
            SeldaroLogger.e(source, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(source, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(source, "$fn failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        return result.failOnErrorEnvelope("ProgramNetwork", "listSteps", { it.status }, { it.message })
    }


    /**
     * Posts [request] to the program enroll endpoint and decodes the
     * `ProgramEnrollmentResponse` body into a Kotlin `Result`.
     */
    override suspend fun enrollAsync(
        request: ProgramIdRequest,
    ): Result<ProgramEnrollmentResponse> {
        // Enrollment is a state-mutating POST, so each call carries a fresh idempotency key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "ProgramNetwork"
        val operation = "enroll"
        // Holds either the decoded ProgramEnrollmentResponse or the mapped failure; both go to
        // failOnErrorEnvelope below.
        val failure: Result<ProgramEnrollmentResponse> = try {
            // Posts to the "enroll" route, with the endpoint lookup as the argument of post, still
            // inside the try.
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "enroll"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val bodyError = bodyResult.exceptionOrNull()
            // getOrThrow below runs only when this is null, so it cannot throw.
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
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
                        val decoded = json.decodeFromString(ProgramEnrollmentResponse.serializer(), body)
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
        return failure.failOnErrorEnvelope("ProgramNetwork", "enroll", { it.status }) { it.message }
    }

    // ── IProgramNetwork ───────────────────────────────────────────────────────

    override suspend fun leaveAsync(request: ProgramIdRequest): Result<ProgramEnrollmentResponse> {
        // Posts a ProgramIdRequest to "leave" and, like enrollAsync, decodes a
        // ProgramEnrollmentResponse; the key is fresh for each call.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "ProgramNetwork"
        val op = "leave"
        val result: Result<ProgramEnrollmentResponse> = try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "leave")
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            // Receiver form of readCappedResponseBody, called with tag and op; like the other
            // reads, its Result is checked with exceptionOrNull first.
            val bodyResult = response.readCappedResponseBody(tag, op)
            val readError = bodyResult.exceptionOrNull()
            if (readError != null) {
                // Body could not be read: hand the read failure through unchanged.
                Result.failure(readError)
            } else {
                val body = bodyResult.getOrThrow()
                // The when tests success first: a 2xx splits into the blank and decode cases, and
                // any other status goes to apiErrorForErrorBody whether the body is blank or not.
                // A 200 with "" gives empty_response, while a 400 with "" gives
                // apiErrorForErrorBody(400, "").
                when {
                    response.status.isSuccess() ->
                        if (body.isBlank()) {
                            SeldaroLogger.e(tag, "$op: blank response body")
                            Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                        } else {
                            try {
                                // Uses the same serializer as enrollAsync, so enroll and leave
                                // replies decode alike.
                                val decoded = json.decodeFromString(ProgramEnrollmentResponse.serializer(), body)
                                SeldaroLogger.d(tag, "$op: success")
                                Result.success(decoded)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                // A 2xx the client cannot decode must fail loudly,
                                // not surface as a synthetic success.
                                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                                Result.failure(
                                    ApiError.Server(
                                        "decode_error",
                                        "Response could not be decoded: ${e.message}",
                                        code,
                                    ),
                                )
                            }
                        }
                    else -> {
                        SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                        Result.failure(apiErrorForErrorBody(code, body))
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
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
        return result.failOnErrorEnvelope(tag, op, { it.status }, { it.message })
    }

    /**
     * Posts the proof request with a fresh idempotency key, decodes a 2xx body and maps
     * every failure to an [ApiError]; the outcome is then checked for an error envelope.
     */
    override suspend fun submitAsync(request: SubmitProofRequest): Result<ProgramSubmissionResponse> {
        // A new key for each submission, so a caller's retry also goes out with a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "ProgramNetwork"
        val operation = "submit"
        // outcome is the try's value, either the decoded ProgramSubmissionResponse or a mapped
        // failure.
        val outcome: Result<ProgramSubmissionResponse> = try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "submit")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val readError = bodyResult.exceptionOrNull()
            if (readError != null) {
                Result.failure(readError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        // reviewAsync decodes the same ProgramSubmissionResponse type, so submit
                        // and review replies go through the same envelope selectors.
                        val decoded = json.decodeFromString<ProgramSubmissionResponse>(body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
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
        return outcome.failOnErrorEnvelope("ProgramNetwork", "submit", { it.status }, { it.message })
    }

    /**
     * Network layer for Program.
     */

    // ---------- Submission Program ----------

    override suspend fun listSubmissionsAsync(
        request: ListSubmissionsRequest,
    ): Result<ProgramSubmissionListResponse> {
        // Posts a ListSubmissionsRequest to "submissions/list" and decodes a
        // ProgramSubmissionListResponse. This is the only method here that uses the companion TAG
        // for its logging and its read.
        val idempotencyKey = IdempotencyKey.fresh()
        // Typed as Json, so decoder is a kotlinx.serialization Json; the other methods hold the
        // same value without a declared type.
        val responseDecoder: Json = decoder
        val operation = "listSubmissions"
        val result: Result<ProgramSubmissionListResponse> = try {
            val client = seldaroClient
            val endpointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "submissions/list")
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpointUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // TAG is "ProgramNetwork", the literal used elsewhere, so this read and these log
            // lines carry the same tag as the other methods.
            val bodyResult = readCappedResponseBody(response, TAG, operation)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                // The branches run in order: non-2xx, blank, decode. The else branch is a try
                // expression, and its value, success or decode_error, is the value of the when.
                when {
                    !response.status.isSuccess() -> {
                        SeldaroLogger.e(TAG, "$operation: HTTP error ($statusCode)")
                        Result.failure(apiErrorForErrorBody(statusCode, body))
                    }
                    body.isBlank() -> {
                        SeldaroLogger.e(TAG, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", statusCode)
                        )
                    }
                    else -> try {
                        val decoded = responseDecoder.decodeFromString<ProgramSubmissionListResponse>(body)
                        SeldaroLogger.d(TAG, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                statusCode,
                            )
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
        // A decoded 2xx result still passes through failOnErrorEnvelope using the body's status
        // and message fields.
        return result.failOnErrorEnvelope(
            TAG,
            "listSubmissions",
            { it.status },
            { it.message },
        )
    }

    /**
     * Default [IProgramNetwork] — sends requests through the shared [seldaroClient] and
     * checks the `status` / `message` envelope via [failOnErrorEnvelope]. No auth header.
     *
     * **Endpoints** (paths under `/api/program/`):
     *
     * | Method  | Path                     |
     * |---------|--------------------------|
     * | review  | POST /api/program/review |
     */

    // ── IProgramNetwork: reviewAsync ──────────────────────────────
    override suspend fun reviewAsync(request: ReviewSubmissionRequest): Result<ProgramSubmissionResponse> {
        // Posts a ReviewSubmissionRequest to "review"; this method and submitAsync both decode a
        // ProgramSubmissionResponse.
        val key = IdempotencyKey.fresh()
        val json = decoder
        val tag = "ProgramNetwork"
        val op = "review"
        val result: Result<ProgramSubmissionResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "review")
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, op)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                // A 403 with a JSON error body maps through apiErrorForErrorBody(403, body); a 200
                // whose body ProgramSubmissionResponse cannot read becomes decode_error with
                // httpCode 200.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString(ProgramSubmissionResponse.serializer(), body)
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
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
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
        return result.failOnErrorEnvelope("ProgramNetwork",
            "review",
            { it.status },
            { it.message }
        )
    }

    /**
     * Posts a SaveUnlocksRequest to "unlocks/save" and decodes a ProgramUnlockListResponse;
     * className and functionName take the roles that tag and operation have elsewhere.
     */
    override suspend fun saveUnlocksAsync(request: SaveUnlocksRequest): Result<ProgramUnlockListResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val className = "ProgramNetwork"
        val functionName = "saveUnlocks"
        val result: Result<ProgramUnlockListResponse> = try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "unlocks/save")
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            val bodyResult = readCappedResponseBody(response, className, functionName)
            // failure holds the read error only; when it is null the body was read, and getOrThrow
            // below cannot throw.
            val failure = bodyResult.exceptionOrNull()
            if (failure != null) {
                Result.failure(failure)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(className, "$functionName: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(className, "$functionName: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
                } else {
                    try {
                        // A decode error here is reported with the 2xx statusCode, for example
                        // httpCode 200, and the decoder's message.
                        val decoded = json.decodeFromString(ProgramUnlockListResponse.serializer(), body)
                        SeldaroLogger.d(className, "$functionName: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(className, "$functionName: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, className, functionName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(className, "$functionName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(className, "$functionName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(className, "$functionName failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Turns a 2xx response whose envelope reports an error into a failure.
        return result.failOnErrorEnvelope(
            "ProgramNetwork",
            "saveUnlocks",
            { it.status },
            { it.message },
        )
    }

    /**
     * Posts a ProgramIdRequest to "capabilities" and decodes a ProgramCapabilitiesResponse,
     * testing success first with the blank check nested inside it.
     */
    override suspend fun capabilitiesAsync(
        request: ProgramIdRequest,
    ): Result<ProgramCapabilitiesResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "ProgramNetwork"
        val operation = "capabilities"
        val result: Result<ProgramCapabilitiesResponse> = try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "capabilities")
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // Typed explicitly as Result<String>: the capped read yields non-null text or a read
            // failure.
            val bodyResult: Result<String> = readCappedResponseBody(response, tag, operation)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                // A 200 with "" gives empty_response with httpCode 200, while a 500 with "" goes
                // to the else branch and apiErrorForErrorBody(500, "").
                if (response.status.isSuccess()) {
                    if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString<ProgramCapabilitiesResponse>(body)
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
                                )
                            )
                        }
                    }
                } else {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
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
        // A successful decode may still carry an error envelope in its status field.
        return result.failOnErrorEnvelope("ProgramNetwork",
            "capabilities",
            { it.status },
            { it.message },
        )
    }


    /**
     * Posts the stats request and maps transport, HTTP and decode failures to [ApiError].
     */
    public override suspend fun statsAsync(request: ProgramStatsRequest): Result<ProgramStatsResponse> {
        // Posts a ProgramStatsRequest to "stats" and decodes a ProgramStatsResponse, using the
        // exceptionOrNull branching of browseAsync.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "ProgramNetwork"
        val operation = "stats"
        val result: Result<ProgramStatsResponse> = try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "stats")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val readFailure = bodyResult.exceptionOrNull()
            if (readFailure != null) {
                Result.failure(readFailure)
            } else {
                val body = bodyResult.getOrThrow()
                // A 429 reply, for instance, is logged as "stats: HTTP error (429)" and mapped by
                // apiErrorForErrorBody(429, body).
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString(ProgramStatsResponse.serializer(), body)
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
        return result.failOnErrorEnvelope("ProgramNetwork", "stats", { it.status }, { it.message })
    }

    /**
     * Network client for the program endpoints. The leaderboard call posts the
     * request, reads the reply and turns the outcome, or any failure, into a Result.
     */

    /** Loads the program leaderboard. */
    override suspend fun leaderboardAsync(
        request: LeaderboardRequest,
    ): Result<ProgramLeaderboardResponse> {
        // Posts a LeaderboardRequest to "leaderboard" and decodes a ProgramLeaderboardResponse;
        // the tag and operation are written as literals in each call rather than held in locals.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val result: Result<ProgramLeaderboardResponse> = try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "leaderboard")
            // post(url) takes the endpoint as its argument; the lambda only adds the content type,
            // key and body.
            val res = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = res.status.value
            val bodyResult = readCappedResponseBody(res, "ProgramNetwork", "leaderboard")
            val readError = bodyResult.exceptionOrNull()
            if (readError != null) {
                // A body that could not be read is passed on as the failure itself.
                Result.failure(readError)
            } else {
                val body = bodyResult.getOrThrow()
                // The when tests success first, so a non-2xx reply goes to apiErrorForErrorBody
                // even with a blank body; blankness is checked only for 2xx.
                when {
                    res.status.isSuccess() -> {
                        if (body.isBlank()) {
                            SeldaroLogger.e("ProgramNetwork", "leaderboard: blank response body")
                            Result.failure(
                                ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status),
                            )
                        } else {
                            try {
                                val decoded = json.decodeFromString<ProgramLeaderboardResponse>(body)
                                SeldaroLogger.d("ProgramNetwork", "leaderboard: success")
                                Result.success(decoded)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                SeldaroLogger.e("ProgramNetwork", "leaderboard: 2xx body failed to decode: ${e.message}", e)
                                Result.failure<ProgramLeaderboardResponse>(
                                    ApiError.Server(
                                        code = "decode_error",
                                        message = "Response could not be decoded: ${e.message}",
                                        httpCode = status,
                                    ),
                                )
                            }
                        }
                    }
                    else -> {
                        SeldaroLogger.e("ProgramNetwork", "leaderboard: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Reached when the client validates responses and throws for a non-2xx status before
            // the body is read.
            Result.failure(apiErrorForResponseException(e, "ProgramNetwork", "leaderboard"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("ProgramNetwork", "leaderboard timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e("ProgramNetwork", "leaderboard I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e("ProgramNetwork", "leaderboard failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e),
            )
        }
        return result.failOnErrorEnvelope(
            "ProgramNetwork", "leaderboard",
            { it.status }, { it.message },
        )
    }


    /**
     * Posts a ListEnrollmentsRequest to "enrollments" and decodes a ProgramEnrolledListResponse
     * through the fold shape of createAsync.
     */
    override suspend fun enrollmentsAsync(request: ListEnrollmentsRequest): Result<ProgramEnrolledListResponse> {
        val key = IdempotencyKey.fresh()
        val json = decoder
        val tag = "ProgramNetwork"
        val op = "enrollments"
        val result: Result<ProgramEnrolledListResponse> = try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "enrollments")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            // fold is called with named arguments and onFailure written first; the order of named
            // arguments does not change which lambda runs, and a read failure is returned
            // unchanged.
            readCappedResponseBody(response, tag, op).fold(
                onFailure = { Result.failure(it) },
                onSuccess = { body ->
                    if (response.status.isSuccess()) {
                        if (body.isBlank()) {
                            SeldaroLogger.e(tag, "$op: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", status)
                            )
                        } else {
                            try {
                                val decoded = json.decodeFromString<ProgramEnrolledListResponse>(body)
                                SeldaroLogger.d(tag, "$op: success")
                                Result.success(decoded)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                                Result.failure(
                                    ApiError.Server(
                                        "decode_error",
                                        "Response could not be decoded: ${e.message}",
                                        status
                                    )
                                )
                            }
                        }
                    } else {
                        SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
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
        return result.failOnErrorEnvelope("ProgramNetwork", "enrollments", { it.status }, { it.message })
    }

    /**
     * Runs [requestOutcome] and maps its reply the way every call here does: a failed capped read
     * is returned as is, a non-2xx status maps through the error body, a blank 2xx body is
     * "empty_response", and a 2xx body goes to [decode] with its status. Transport failures become
     * [ApiError]s; only cancellation is rethrown.
     */
    private suspend fun <T> guardedRequest(
        serviceTag: String,
        operation: String,
        requestOutcome: suspend () -> HttpResponse,
        decode: (String, Int) -> Result<T>,
    ): Result<T> = try {
        // requestOutcome runs inside this try, so anything it throws, a failed endpoint lookup
        // included, reaches the catches below. Its response is then handled the same way whatever
        // the request was.
        val response = requestOutcome()
        val status = response.status.value
        // The read's Result is folded: onSuccess applies the checks in order (status, blank,
        // decode), and onFailure returns the read error unchanged.
        readCappedResponseBody(response, serviceTag, operation).fold(
            onSuccess = { body ->
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(serviceTag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(serviceTag, "$operation: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    // decode is a plain function, not suspend; its own catches handle decode
                    // errors. Anything it lets through reaches the catch chain below, so
                    // cancellation is rethrown and, for instance, an unexpected runtime exception
                    // becomes network_error.
                    decode(body, status)
                }
            },
            onFailure = { Result.failure(it) },
        )
    } catch (e: CancellationException) {
        // Keeps cancellation of requestOutcome or of the read out of the Throwable catch, as the
        // inline methods do.
        throw e
    } catch (e: ResponseException) {
        Result.failure(apiErrorForResponseException(e, serviceTag, operation))
    } catch (e: HttpRequestTimeoutException) {
        SeldaroLogger.e(serviceTag, "$operation timed out: ${e.message}", e)
        Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
        SeldaroLogger.e(serviceTag, "$operation I/O error: ${e.message}", e)
        Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
        // Last clause, for everything else, such as an exception from the endpoint lookup inside
        // requestOutcome; the code is network_error, and the message falls back to "Network
        // request failed".
        SeldaroLogger.e(serviceTag, "$operation failed: ${e.message}", e)
        Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }
}
