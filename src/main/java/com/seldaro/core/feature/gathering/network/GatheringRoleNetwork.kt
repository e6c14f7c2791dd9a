/*
 * Sends each gathering-role operation as a JSON POST under the gathering roles REST endpoint and
 * hands the outcome back as a Kotlin Result instead of throwing, except that coroutine
 * cancellation is rethrown. Every method follows the same path. post builds the request with a
 * fresh idempotency key and an optional step-up header. The capped body is then read, and a
 * non-2xx status or a blank body becomes an ApiError. A 2xx body is decoded into a
 * GatheringRoleEnvelope of the expected payload type and passed to unwrapEnvelope, which splits it
 * into payload or error. The ack path instead decodes a GatheringAck, checks it with
 * failOnErrorEnvelope and reduces success to Unit.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.unwrapEnvelope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.Result
import kotlinx.serialization.serializer
import com.seldaro.core.network.failOnErrorEnvelope
import org.koin.mp.KoinPlatform
import com.seldaro.core.feature.gathering.model.MyMembership
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import com.seldaro.core.feature.gathering.model.RoleInvitationView
import kotlinx.serialization.decodeFromString
import com.seldaro.core.feature.gathering.model.GatheringRoleAudit
import kotlinx.serialization.builtins.ListSerializer
import com.seldaro.core.feature.gathering.model.RoleInvitationResolved
import com.seldaro.core.feature.gathering.model.GatheringMemberView

// Client for the gathering roles API: the shared instance lookup, the
// request builder for posting to the gathering roles API, and the call that
// decodes the enveloped response into a Result.
class GatheringRoleNetwork(
    private val client: HttpClient = seldaroClient,
) : BaseNetwork() {

    /**
     * Resolves the full URL for a sub-path under /api/gathering/roles through
     * SeldaroConfig.shared(). It runs on every request, so the endpoint is read from configuration
     * at call time, not fixed when the instance is built.
     */
    private fun route(path: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/roles", path)
// Every gatherings/roles mutation is a POST and therefore carries an
// idempotency key. A step-up-sensitive mutation may attach an opaque
// `X-Step-Up-Token`.

    private suspend fun post(path: String, body: Any?, stepUpToken: String? = null): HttpResponse {
        // Each call to post asks IdempotencyKey.fresh() for a new key, so calling any public
        // method twice sends two different Idempotency-Key values. The URL comes from route, so
        // the path argument is only the part after the roles prefix.
        return client.request(route(path)) {
            method = HttpMethod.Post
            // The declared JSON content type goes with the body set below. Any error body or
            // envelope in the reply is read back as text and decoded by hand, not by the client.
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", IdempotencyKey.fresh())
            // stepUp is an extension on HttpRequestBuilder, so it has to run inside this builder
            // block to add its header to this request.
            stepUp(stepUpToken)
            // The body is typed Any?, so how it is written out depends on how the HttpClient is
            // configured. Every caller here passes one of the request classes, except ack callers,
            // which may also pass any object.
            setBody(body)
        }
    }

    /**
     * Adds X-Step-Up-Token only for a non-blank token. Null, "" or whitespace-only tokens send no
     * header at all, so a blank token and a missing token look the same to the server.
     */
    private fun HttpRequestBuilder.stepUp(token: String?) {
        if (!token.isNullOrBlank()) {
            header("X-Step-Up-Token", token)
        }
    }

    /**
     * Generic version of the envelope pipeline, used here only by setPersonaAsync. It is inline
     * with a reified T so serializer<T>() can be resolved from the decoder's serializers module at
     * the call site. Being private, it may use the private post and TAG members.
     */
    private suspend inline fun <reified T> call(method: String, path: String, body: Any?, stepUpToken: String? = null): Result<T> {
        // The try is an expression: every branch below produces a Result of the envelope, so HTTP,
        // blank-body, decode and transport failures all end up in one value before unwrapping.
        val result: Result<GatheringRoleEnvelope<T>> = try {
            val response = post(path, body, stepUpToken)
            // The numeric status is captured once and reused in every ApiError built below, so
            // each error carries the real HTTP code.
            val status = response.status.value
            // The body is read before the status is examined, so even an error response has its
            // text handed to apiErrorForErrorBody.
            response.readCappedResponseBody(TAG, method).fold(
                onSuccess = { text ->
                    when {
                        // Status is tested before blankness. A 500 with an empty body becomes
                        // apiErrorForErrorBody(500, "") and not empty_response.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(TAG, "$method: HTTP error ($status)")
                            Result.failure(apiErrorForErrorBody(status, text))
                        }
                        // Reached only for a 2xx status. An empty or whitespace-only body, for
                        // example a 204 reply, becomes ApiError.Server with code empty_response
                        // and httpCode 204.
                        text.isBlank() -> {
                            SeldaroLogger.e(TAG, "$method: blank response body")
                            Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status))
                        }
                        else -> try {
                            // The envelope serializer is built around the payload serializer found
                            // in decoder's serializers module. If T has no serializer there, the
                            // lookup throws inside this try and is reported as decode_error like
                            // any malformed body.
                            val envelope = decoder.decodeFromString(
                                GatheringRoleEnvelope.serializer(decoder.serializersModule.serializer<T>()),
                                text,
                            )
                            SeldaroLogger.d(TAG, "$method: success")
                            Result.success(envelope)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                            // The ApiError keeps the 2xx status and embeds the decoder's message,
                            // so a body that is valid JSON of the wrong shape is told apart from a
                            // transport failure.
                            Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = status))
                        }
                    }
                },
                // A failed body read is passed through unchanged
                onFailure = { Result.failure(it) },
            )
        } catch (error: CancellationException) {
            // Must stay ahead of the Throwable catch at the end; otherwise cancellation would be
            // swallowed and reported as network_error.
            throw error
        } catch (error: ResponseException) {
            // Ktor throws ResponseException when the client itself rejects a status. Such a
            // failure is converted by the shared mapper under this method's name rather than
            // returned raw.
            Result.failure(error.apiErrorForResponseException(TAG, method))
        } catch (error: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${error.message}", error)
            // A timeout without a message still gets readable text, "Request timed out", and the
            // original exception is kept as cause.
            Result.failure(ApiError.Timeout(message = error.message ?: "Request timed out", cause = error))
        } catch (error: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${error.message}", error)
            // Other I/O problems, such as a dropped connection, become ApiError.Network with code
            // network_error. They are distinct from ApiError.Timeout.
            Result.failure(ApiError.Network(code = "network_error", message = error.message ?: "Network I/O error", cause = error))
        } catch (error: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${error.message}", error)
            // Final fallback: any other Throwable, Errors included, becomes network_error. With a
            // null message the text is "Network request failed".
            Result.failure(ApiError.Network(code = "network_error", message = error.message ?: "Network request failed", cause = error))
        }
        // Transport and decode failures arrive here already failed; a decoded envelope is then
        // split on its status into payload or error.
        return result.unwrapEnvelope(TAG, method, { it.status }, { it.message.ifBlank { null } }, { it.payload })
    }

    /**
     * shared() looks up the instance through SeldaroKoin on each call. Whether callers share one
     * instance depends on how it is registered there.
     */
    companion object {
        /**
         * Log tag used by call, resolveInvitationAsync and stepUpSendAsync. The other methods use
         * a local string with the same value.
         */
        private const val TAG = "GatheringRoleNetwork"
        fun shared(): GatheringRoleNetwork = SeldaroKoin.get()
    }


    /**
     * Pipeline for mutations whose reply has no payload. It decodes a GatheringAck instead of an
     * envelope and never sends a step-up token, because post's token defaults to null.
     * removeMemberAsync, leaveAsync and revokeInvitationAsync go through it.
     */
    private suspend fun ack(method: String, path: String, body: Any?): Result<Unit> {
        val json = decoder
        val LOG = "GatheringRoleNetwork"
        val result: Result<GatheringAck> = try {
            val response = post(path, body)

            val statusCode = response.status.value
            // The read result is kept as a Result so that its failure can be returned unchanged in
            // the branch below.
            val readResult = response.readCappedResponseBody(LOG, method)
            val readError = readResult.exceptionOrNull()

            if (readError != null) {
                Result.failure(readError)
            } else {
                // getOrThrow cannot throw here, because the failure case was handled by the if
                // just above.
                val text = readResult.getOrThrow()
                // As in the envelope methods, a non-2xx status wins over a blank body. For
                // example, a 404 with no text yields apiErrorForErrorBody(404, "").
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(LOG, "$method: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, text))
                } else if (text.isBlank()) {
                    SeldaroLogger.e(LOG, "$method: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
                } else {
                    try {
                        // Decoding targets GatheringAck directly. A 2xx reply that is not an ack
                        // object becomes decode_error with the 2xx status.
                        val decoded = json.decodeFromString(GatheringAck.serializer(), text)
                        SeldaroLogger.d(LOG, "$method: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(LOG, "$method: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(LOG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(LOG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(LOG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(LOG, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }

        // Failures built above reach failOnErrorEnvelope already failed. A decoded ack is judged
        // by its status, and map {} then drops the GatheringAck so callers see only Unit. Unlike
        // the envelope methods, the message selector here does not turn a blank message into null.
        return result
            .failOnErrorEnvelope(LOG, method,
                { it.status },
                { it.message }
            )
            .map {}
    }


    /**
     * The caller's own [MyMembership] in [gatheringId].
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun myMembershipAsync(gatheringId: String): Result<MyMembership> {
        // Posts the gathering id to /me without a step-up token. A labelled run block lets each
        // early failure return@envelopeResult a Result, while the outer try still catches
        // exceptions thrown by post or the body read.
        val tag = "GatheringRoleNetwork"
        val op = "myMembership"
        val json = decoder
        val outcome: Result<GatheringRoleEnvelope<MyMembership>> = try {
            run envelopeResult@{
                val response = post("/me", MyMembershipRequest(gatheringId), null)
                val code = response.status.value
                // getOrElse hands a failed read straight out of the run block as its value. The
                // rest of the block then works with the body text only.
                val raw = readCappedResponseBody(response, tag, op).getOrElse { return@envelopeResult Result.failure(it) }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                    return@envelopeResult Result.failure(
                        apiErrorForErrorBody(code, raw),
                    )
                }
                // Only a 2xx status gets this far, so empty_response always carries a success
                // code.
                if (raw.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    return@envelopeResult Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", code),
                    )
                }
                try {
                    // The serializer is spelled out as an envelope of MyMembership, the same shape
                    // acceptInvitationAsync and transferOwnershipAsync decode.
                    val m = json.decodeFromString(
                        GatheringRoleEnvelope.serializer(MyMembership.serializer()),
                        raw,
                    )
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(m)
                } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The mapper is called here in function form with the exception as first argument,
            // keeping the operation name for the error.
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
        // Turns the decoded envelope into the membership or the server's error.
        return outcome.unwrapEnvelope("GatheringRoleNetwork", op, { it.status }, { it.message.ifBlank { null } }, { it.payload })
    }


    // Posts the members request for a gathering, decodes the enveloped reply and
    // maps every transport, HTTP and decode failure to an ApiError.
    public suspend fun membersAsync(
        gatheringId: String,
    ): Result<MembersResponse> {
        val tag = "GatheringRoleNetwork"
        val operation = "members"
        // Only the gathering id is sent. The reply must decode as an envelope whose payload is a
        // MembersResponse.
        val requestBody = MembersRequest(
            gatheringId = gatheringId,
        )
        val json: Json = decoder
        val result: Result<GatheringRoleEnvelope<MembersResponse>> = try {
            // stepUpToken is passed as null explicitly, so this read never carries
            // X-Step-Up-Token.
            val response: HttpResponse = post(
                path = "/members",
                body = requestBody,
                stepUpToken = null,
            )
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            // Splitting exceptionOrNull from getOrThrow lets a failed read be returned as its own
            // Result, without wrapping it in another ApiError.
            val readFailure = bodyResult.exceptionOrNull()
            if (readFailure != null) {
                Result.failure(readFailure)
            } else {
                val body = bodyResult.getOrThrow()
                // Example: a 403 with a JSON error body goes here and becomes
                // apiErrorForErrorBody(403, body), and decoding is skipped.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        // Decoded with an explicitly built envelope serializer. A reply with the
                        // right envelope but a payload of another shape still ends as
                        // decode_error.
                        val envelope = json.decodeFromString(
                            GatheringRoleEnvelope.serializer(MembersResponse.serializer()),
                            body,
                        )
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(envelope)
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
        // The selectors expose the envelope's status, message and payload to unwrapEnvelope.
        return result.unwrapEnvelope("GatheringRoleNetwork", operation, { it.status }, { it.message.ifBlank { null } }, { it.payload })
    }


    /** POST /invitations — pending role invitations on a gathering. */
    suspend fun listInvitationsAsync(gatheringId: String): Result<List<RoleInvitationView>> {
        val tag = "GatheringRoleNetwork"
        val operation = "listInvitations"
        val json: Json = decoder
        // The envelope's payload is a list, so the decoded result type nests List inside
        // GatheringRoleEnvelope.
        val envelope: Result<GatheringRoleEnvelope<List<RoleInvitationView>>> = try {
            val response: HttpResponse = post(
                path = "/invitations",
                body = ListRoleInvitationsRequest(gatheringId = gatheringId),
                stepUpToken = null,
            )
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val readFailure = bodyResult.exceptionOrNull()
            if (readFailure != null) {
                Result.failure(readFailure)
            } else {
                val body = bodyResult.getOrThrow()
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
                        // Uses the reified decodeFromString overload, which derives the serializer
                        // for the nested envelope-of-list type itself. Several other methods build
                        // the same kind of serializer by hand.
                        val decoded = json.decodeFromString<GatheringRoleEnvelope<List<RoleInvitationView>>>(body)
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
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Same mapping as in the other methods, so callers of listInvitationsAsync get the
            // same ApiError kinds as every other operation here.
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
        // Transport and decode failures pass through unchanged. A decoded envelope is turned into
        // data or an error through its status, message and payload fields.
        return envelope.unwrapEnvelope("GatheringRoleNetwork", operation, { it.status }, { it.message.ifBlank { null } }, { it.payload })
    }


    /**
     * Posts the caller's RoleAuditRequest to /audit unchanged and returns the decoded list of
     * audit entries. No step-up token is sent.
     */
    suspend fun auditAsync(request: RoleAuditRequest): Result<List<GatheringRoleAudit>> {
        // fn names the operation in log lines and in the mapped errors; tag is the log tag.
        val fn = "audit"; val tag = "GatheringRoleNetwork"
        val result: Result<GatheringRoleEnvelope<List<GatheringRoleAudit>>> = try {
            val response = post("/audit", body = request, stepUpToken = null)
            val statusCode = response.status.value
            // A failed body read is passed on unchanged
            response.readCappedResponseBody(tag, fn).fold(
                onFailure = { Result.failure(it) },
                onSuccess = { rawBody ->
                    when {
                        // The when checks status first, then blankness, then decodes, in the same
                        // order as the other envelope methods.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(tag, "$fn: HTTP error ($statusCode)")
                            Result.failure(apiErrorForErrorBody(statusCode, rawBody))
                        }
                        rawBody.isBlank() -> {
                            SeldaroLogger.e(tag, "$fn: blank response body")
                            Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = statusCode))
                        }
                        else -> try {
                            // ListSerializer around the entry serializer gives the list serializer
                            // that the envelope needs for its payload type.
                            val envelope = decoder.decodeFromString(
                                GatheringRoleEnvelope.serializer(ListSerializer(GatheringRoleAudit.serializer())),
                                rawBody
                            )
                            SeldaroLogger.d(tag, "$fn: success")
                            Result.success(envelope)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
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
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // ResponseException is mapped under the audit operation name, like the other failures
            // in this method.
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Every failure above is already an ApiError result; the envelope's status, message and
        // payload are passed as accessors.
        return result.unwrapEnvelope(tag, fn, { it.status }, { it.message.ifBlank { null } }, { it.payload })
    }


    // Posts a role invitation, reads the capped body, decodes the envelope
    // and maps every failure to a Result.
    suspend fun createInvitationAsync(
        request: CreateRoleInvitationRequest,
        stepUpToken: String?,
    ): Result<RoleInvitationIssued> {
        val tag = "GatheringRoleNetwork"
        val operation = "createInvitation"
        val json = decoder
        val result: Result<GatheringRoleEnvelope<RoleInvitationIssued>> = try {
            // One of three public methods that forward a caller's step-up token, the others being
            // changeRoleAsync and transferOwnershipAsync. A null or blank token sends no header.
            val response = post("/invite", request, stepUpToken)
            val status = response.status.value
            // fold maps a successful read through the checks below and returns a failed read as it
            // is.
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
                            // The reified overload picks the envelope serializer for
                            // RoleInvitationIssued from the type argument.
                            val envelope = json.decodeFromString<GatheringRoleEnvelope<RoleInvitationIssued>>(body)
                            SeldaroLogger.d(tag, "$operation: success")
                            Result.success(envelope)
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
        // The lambdas tell unwrapEnvelope where the envelope keeps its status, message and
        // payload.
        return result.unwrapEnvelope(tag, operation, { it.status }, { it.message.ifBlank { null } }, { it.payload })
    }


    /** Removes a member from the gathering; the acknowledgement is returned as Unit. */
    suspend fun removeMemberAsync(request: RemoveMemberRequest): Result<Unit> =
        ack("removeMember", GatheringRoleRoute.remove, request)

    /** Leaves the gathering; the acknowledgement is returned as Unit. */
    suspend fun leaveAsync(gatheringId: String): Result<Unit> =
        ack("leave", GatheringRoleRoute.leave, LeaveGatheringRequest(gatheringId))

    /** Sets a member's persona and side; returns the updated member. */
    suspend fun setPersonaAsync(request: SetPersonaRequest): Result<GatheringMemberView> =
        call("setPersona", GatheringRoleRoute.setPersona, request)

    /** Revoke a role INVITATION; the acknowledgement is returned as Unit. */
    public suspend fun revokeInvitationAsync(request: RevokeRoleInvitationRequest): Result<Unit> =
        ack("revokeInvitation", "/invitations/revoke", request)

    /** Invitation preview by token — `POST /invitations/resolve`. */
    public suspend fun resolveInvitationAsync(token: String): Result<RoleInvitationResolved> {
        // Wraps the token in RoleInvitationTokenRequest for /invitations/resolve.
        // acceptInvitationAsync sends the same request type to /accept but decodes a MyMembership
        // instead of a RoleInvitationResolved.
        val name = "resolveInvitation"
        val path = "/invitations/resolve"
        val request = RoleInvitationTokenRequest(token)
        val json: Json = decoder
        val result: Result<GatheringRoleEnvelope<RoleInvitationResolved>> = try {
            val response: HttpResponse = post(path, request, null)
            val status = response.status.value
            // Logs and errors here use the companion TAG, not a local copy.
            val bodyResult = readCappedResponseBody(response, TAG, name)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$name: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$name: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        // A 2xx body that does not match the resolved-invitation envelope falls to
                        // the decode_error branch below.
                        val envelope = json.decodeFromString<GatheringRoleEnvelope<RoleInvitationResolved>>(body)
                        SeldaroLogger.d(TAG, "$name: success")
                        Result.success(envelope)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$name: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, name))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$name timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$name I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$name failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Example: an envelope message of "   " is blank, so the selector hands null to
        // unwrapEnvelope.
        return result.unwrapEnvelope(TAG, name, { it.status }, { it.message.ifBlank { null } }, { it.payload })
    }


    /**
     * POST {@code /accept} with a RoleInvitationTokenRequest body.
     * 2xx body decodes into {@link MyMembership}.
     */
    suspend fun acceptInvitationAsync(token: String): Result<MyMembership> {
        val tag = "GatheringRoleNetwork"
        val op = "acceptInvitation"
        val json = decoder
        val result: Result<GatheringRoleEnvelope<MyMembership>> = try {
            // The labelled run block lets the status and blank checks below leave early with
            // return@request while staying inside the outer try.
            run request@{
                val response = post(
                    path = "/accept",
                    body = RoleInvitationTokenRequest(token = token),
                    stepUpToken = null,
                )
                // Kept for the error built from a non-2xx status and for both Server errors below.
                val status = response.status.value
                // A failed body read is passed on as the call's failure.
                val rawBody = response.readCappedResponseBody(tag, op)
                    .getOrElse { return@request Result.failure(it) }
                // The read has already succeeded here, so a non-2xx reply is reported through its
                // body text.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    return@request Result.failure(apiErrorForErrorBody(status, rawBody))
                }
                if (rawBody.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    return@request Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status),
                    )
                }
                try {
                    // Decodes the same envelope-of-MyMembership shape as myMembershipAsync, so
                    // accepting an invitation hands back the caller's membership.
                    val envelope =
                        json.decodeFromString(GatheringRoleEnvelope.serializer(MyMembership.serializer()), rawBody)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(envelope)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            status,
                        ),
                    )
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
        // Envelope payload becomes the result; an error status, or a missing payload, becomes a
        // failure.
        return result.unwrapEnvelope(tag, op, { it.status }, { it.message.ifBlank { null } }, { it.payload })
    }


    // Posts a role change and maps the enveloped response (or any failure) to a result.
    @Suppress("TooGenericExceptionCaught")
    suspend fun changeRoleAsync(
        request: ChangeRoleRequest,
        stepUpToken: String?,
    ): Result<GatheringMemberView> {
        // The whole try/catch below is an expression whose Result is passed straight to the
        // trailing unwrapEnvelope call, with no intermediate variable.
        val tag = "GatheringRoleNetwork"
        val endpoint = "changeRole"
        return try {
            // Forwards the caller's step-up token. A null or blank token means post adds no
            // X-Step-Up-Token header.
            val response = post("/change", body = request, stepUpToken = stepUpToken)
            val statusCode = response.status.value
            val bodyResult = response.readCappedResponseBody(tag, endpoint)
            val bodyError = bodyResult.exceptionOrNull()
            // getOrDefault("") lets rawBody be bound before the when. On a read failure the first
            // branch returns, so this empty default is never checked or decoded.
            val rawBody = bodyResult.getOrDefault("")
            // Branch order is: read failure, HTTP status, blank body, decode. For example, a 200
            // with body "  " reaches the third branch and becomes empty_response with httpCode
            // 200.
            when {
                bodyError != null -> Result.failure(bodyError)
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$endpoint: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, rawBody))
                }
                rawBody.isBlank() -> {
                    SeldaroLogger.e(tag, "$endpoint: blank response body")
                    Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = statusCode))
                }
                else -> try {
                    // Decodes an envelope of GatheringMemberView, the same payload type
                    // setPersonaAsync returns through call.
                    val envelope = decoder.decodeFromString(
                        GatheringRoleEnvelope.serializer(GatheringMemberView.serializer()), rawBody
                    )
                    SeldaroLogger.d(tag, "$endpoint: success")
                    Result.success(envelope)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$endpoint: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = statusCode))
                }
            }
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, endpoint))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$endpoint timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$endpoint I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$endpoint failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }.unwrapEnvelope(tag, endpoint, { it.status }, { it.message.ifBlank { null } }, { it.payload })
    }


    // -----------------------------------------------------------------------
    // Transfer ownership — POST /transfer, sent with a step-up token.
    // -----------------------------------------------------------------------

    suspend fun transferOwnershipAsync(request: TransferOwnershipRequest, stepUpToken: String?): Result<MyMembership> {
        val logTag = "GatheringRoleNetwork"
        val operationName = "transferOwnership"
        // This local shadows the inherited decoder property, so every decode in this method goes
        // through the local.
        val decoder = this.decoder

        val envelope: Result<GatheringRoleEnvelope<MyMembership>> = try {
            // Sends the caller's step-up token along with the transfer request.
            val response: HttpResponse = post("/transfer", request, stepUpToken)
            val statusCode = response.status.value
            val body = readCappedResponseBody(response, logTag, operationName)
            val bodyError = body.exceptionOrNull()

            if (bodyError != null) {
                // The body could not be read; pass that failure on unchanged.
                Result.failure(bodyError)
            } else {
                // getOrThrow is reached only when the read succeeded, so it returns the text
                // without throwing.
                val text = body.getOrThrow()

                // A non-2xx status is reported from the body text before any check for a blank
                // body.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(logTag, "$operationName: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, text))
                } else if (text.isBlank()) {
                    SeldaroLogger.e(logTag, "$operationName: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = statusCode,
                        )
                    )
                } else {
                    try {
                        // The result is decoded as the caller's MyMembership, the same payload
                        // shape as myMembershipAsync.
                        val decoded = decoder.decodeFromString(
                            GatheringRoleEnvelope.serializer(MyMembership.serializer()),
                            text,
                        )
                        SeldaroLogger.d(logTag, "$operationName: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(logTag, "$operationName: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpCode = statusCode,
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, operationName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$operationName timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$operationName I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$operationName failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }

        // Failures built above pass through as failed Results; the lambdas show the shared
        // unwrapper where the envelope keeps its status, message and payload.
        return envelope.unwrapEnvelope(logTag, operationName, { it.status }, { it.message.ifBlank { null } }, { it.payload })
    }


    // ── Step-up send ──────────────────────────────────────────────────────────

    /**
     * `POST /step-up/send`. Reads the capped response body, decodes the envelope and maps every
     * failure to a typed [ApiError] result. Cancellation is re-thrown; a `ResponseException` is
     * mapped through [apiErrorForResponseException] so no raw Ktor exception leaks as the result.
     */
    suspend fun stepUpSendAsync(request: StepUpSendRequest): Result<StepUpSendResponse> {
        // Same local shadowing of decoder as in transferOwnershipAsync.
        val decoder = this.decoder
        // Here the labelled run wraps the whole try. A return@outcome inside it exits the run with
        // a failure and bypasses the catch clauses, which only see thrown exceptions.
        val outcome: Result<GatheringRoleEnvelope<StepUpSendResponse>> = run outcome@{
            try {
                val response = post("/step-up/send", request, null)
                val status = response.status.value
                // A failed read leaves the run block at once as its value, and the status and
                // decode steps are skipped.
                val body = readCappedResponseBody(response, TAG, "stepUpSend").getOrElse {
                    return@outcome Result.failure(it)
                }
                // The operation name is written inline in each log line and error, not kept in a
                // variable.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "stepUpSend: HTTP error ($status)")
                    return@outcome Result.failure(apiErrorForErrorBody(status, body))
                }
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "stepUpSend: blank response body")
                    return@outcome Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                }
                try {
                    // Decodes an envelope of StepUpSendResponse. A 2xx body of any other shape
                    // ends in the decode_error branch.
                    val parsed = decoder.decodeFromString(GatheringRoleEnvelope.serializer(StepUpSendResponse.serializer()), body)
                    SeldaroLogger.d(TAG, "stepUpSend: success")
                    Result.success(parsed)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // 2xx but body didn't decode the envelope.
                    SeldaroLogger.e(TAG, "stepUpSend: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                Result.failure(apiErrorForResponseException(e, TAG, "stepUpSend"))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(TAG, "stepUpSend timed out: ${e.message}", e)
                Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
            } catch (e: IOException) {
                SeldaroLogger.e(TAG, "stepUpSend I/O error: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "stepUpSend failed: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
            }
        }
        // Every path above yields a Result of the envelope, so this single call produces the
        // method's return value.
        return outcome.unwrapEnvelope(TAG, "stepUpSend", { it.status }, { it.message.ifBlank { null } }, { it.payload })
    }


    /**
     * Posts the verification request to /step-up/verify without a step-up header and returns the
     * decoded StepUpGrantResponse. stepUpSendAsync is the other step-up call and also sends no
     * header.
     */
    suspend fun stepUpVerifyAsync(
        request: StepUpVerifyRequest,
    ): Result<StepUpGrantResponse> {
        val logTag = "GatheringRoleNetwork"
        val operation = "stepUpVerify"
        val json = decoder
        val envelope: Result<GatheringRoleEnvelope<StepUpGrantResponse>> = try {
            // Passing null means post adds no X-Step-Up-Token to this request.
            val response = post("/step-up/verify", request, null)
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, logTag, operation)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                // As elsewhere, a non-2xx reply is reported from its body text before the blank
                // check.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(logTag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(logTag, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status),
                    )
                } else {
                    try {
                        // The grant arrives in the same envelope shape as every other payload and
                        // is unwrapped below.
                        val decoded = json.decodeFromString(
                            GatheringRoleEnvelope.serializer(StepUpGrantResponse.serializer()),
                            body,
                        )
                        SeldaroLogger.d(logTag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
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
            // Same ResponseException mapping as the other methods, under the stepUpVerify name.
            Result.failure(apiErrorForResponseException(e, logTag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Checked before IOException, which it extends.
            SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The envelope's status decides between the grant and an error, and a blank message
        // reaches unwrapEnvelope as null.
        return envelope.unwrapEnvelope("GatheringRoleNetwork", operation, { it.status }, { it.message.ifBlank { null } }, { it.payload })
    }
}

/**
 * File-level constant holding the same string as the companion's TAG. Code inside the class
 * resolves TAG to the companion constant, because companion members take precedence over top-level
 * declarations.
 */
private const val TAG: String = "GatheringRoleNetwork"
