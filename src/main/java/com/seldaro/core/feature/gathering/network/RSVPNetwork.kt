/*
 * Sends RSVP requests to a REST API as JSON POSTs and returns each reply as a Kotlin Result. Every
 * public suspend method passes an operation name, a sub-path, a request body, an optional
 * idempotency key and status and message accessors to one inline helper. That helper performs the
 * POST, reads a capped body, maps HTTP, blank-body, decode and transport failures to ApiError,
 * then runs the error-envelope check on the outcome. The three write calls request a key from
 * IdempotencyKey.fresh() on every call, while the three lookups send none. Deprecated callback
 * wrappers launch the matching suspend method on a scope owned by the class and pass the success
 * value or null to the callback.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * RSVP network service. All endpoints POST JSON.
 * [respondAsync], [bulkRespondAsync], and [updateRSVPAsync] send an `Idempotency-Key` header.
 */
class RSVPNetwork(
    private val client: HttpClient = seldaroClient,
) {

    /**
     * Used only to decode reply text; the request body is handed to the client through setBody and
     * is not encoded by this instance.
     */
    private val json: Json = AppJson.json

    /**
     * Only the deprecated callback wrappers launch on this scope, so their work is not tied to the
     * caller's coroutine.
     */
    private val scope: CoroutineScope = gatheringCallbackScope("RSVPNetwork")

    companion object {
        private const val TAG = "RSVPNetwork"

        // Resolves the instance from the global Koin container on each call, so Koin must be
        // started with an RSVPNetwork definition before this is used.
        fun shared(): RSVPNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Every endpoint is a sub-path under the /api/rsvp prefix; for example, respondAsync passes
     * /respond.
     */
    private fun route(path: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/rsvp", path)

    /**
     * POSTs [body] as JSON to [path] and decodes the reply into [Res]; transport, HTTP and
     * decode failures become [ApiError] failures, and error envelopes are checked at the end.
     */
    private suspend inline fun <reified Req, reified Res> postDecode(
        op: String,
        path: String,
        body: Req,
        idempotencyKey: String?,
        noinline statusOf: (Res) -> String?,
        noinline messageOf: (Res) -> String?,
    ): Result<Res> {
        // The whole request sits in one try so that every outcome, success or failure, reaches the
        // envelope check at the end as a single Result.
        val result: Result<Res> = try {
            val response = client.post {
                method = HttpMethod.Post
                url(route(path))
                contentType(ContentType.Application.Json)
                // Lookups pass null, so the header is left out for them entirely.
                if (idempotencyKey != null) {
                    header("Idempotency-Key", idempotencyKey)
                }
                setBody(body)
            }
            val code = response.status.value
            // The body is read through the size cap before the status is inspected, so error
            // replies go through the same limit. A read failure is returned as it stands, ahead of
            // any status handling.
            val bodyResult = readCappedResponseBody(response, TAG, op)
            val bodyFailure = bodyResult.exceptionOrNull()
            if (bodyFailure != null) {
                Result.failure(bodyFailure)
            } else {
                val text = bodyResult.getOrThrow()
                // A non-2xx status hands the status code and the raw body text to
                // apiErrorForErrorBody, so a 404 carrying a JSON error body becomes whatever
                // ApiError that mapping builds for 404.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$op: HTTP error ($code)")
                    Result.failure(apiErrorForErrorBody(code, text))
                } else if (text.isBlank()) {
                    SeldaroLogger.e(TAG, "$op: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                } else {
                    try {
                        val decoded = json.decodeFromString<Res>(text)
                        SeldaroLogger.d(TAG, "$op: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code)
                        )
                    }
                }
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
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A decoded 2xx reply can still end up as a failure here. failOnErrorEnvelope reads the
        // reply's status and message through the two accessors passed in.
        return result.failOnErrorEnvelope(TAG, op, statusOf, messageOf)
    }

    /** Respond (or re-respond) to a gathering/event. */
    suspend fun respondAsync(request: RSVPRespondRequest): Result<RSVPResponse> =
        postDecode<RSVPRespondRequest, RSVPResponse>(
            op = "respond",
            path = "/respond",
            body = request,
            idempotencyKey = IdempotencyKey.fresh(),
            statusOf = { it.status },
            messageOf = { it.message },
        )

    /** Bulk-respond. */
    suspend fun bulkRespondAsync(request: BulkRSVPRequest): Result<RSVPListResponse> =
        postDecode<BulkRSVPRequest, RSVPListResponse>(
            op = "bulkRespond",
            path = "/bulk-respond",
            body = request,
            idempotencyKey = IdempotencyKey.fresh(),
            statusOf = { it.status },
            messageOf = { it.message },
        )

    /** Update attendance. */
    suspend fun updateRSVPAsync(request: UpdateRSVPRequest): Result<UpdateRSVPResponse> =
        postDecode<UpdateRSVPRequest, UpdateRSVPResponse>(
            op = "updateRSVP",
            path = "/update",
            body = request,
            idempotencyKey = IdempotencyKey.fresh(),
            statusOf = { it.status },
            messageOf = { it.message },
        )

    /** List RSVPs by gathering. */
    suspend fun byGatheringAsync(gatheringId: String): Result<RSVPListResponse> =
        postDecode<RetrieveByGatheringIdRequest, RSVPListResponse>(
            op = "byGathering",
            path = "/gathering",
            body = RetrieveByGatheringIdRequest(gatheringId),
            idempotencyKey = null,
            statusOf = { it.status },
            messageOf = { it.message },
        )

    /** List RSVPs by event. */
    suspend fun byEventAsync(eventId: String): Result<RSVPListResponse> =
        postDecode<RetrieveByEventIdRequest, RSVPListResponse>(
            op = "byEvent",
            path = "/event",
            body = RetrieveByEventIdRequest(eventId),
            idempotencyKey = null,
            statusOf = { it.status },
            messageOf = { it.message },
        )

    /** Current user's RSVP for a gathering. */
    suspend fun myAsync(gatheringId: String): Result<RSVPListResponse> =
        postDecode<RetrieveByGatheringIdRequest, RSVPListResponse>(
            op = "my",
            path = "/my",
            body = RetrieveByGatheringIdRequest(gatheringId),
            idempotencyKey = null,
            statusOf = { it.status },
            messageOf = { it.message },
        )

    // region Legacy parity
    // Fire-and-forget completion wrappers. Delegate to the async (Result) core — no duplicated
    // networking. A failed call reports null.
    // -------------------------------------------------------------------------
    @Deprecated("Use respondAsync(request): Result", ReplaceWith("respondAsync(request)"))
    fun respond(request: RSVPRespondRequest, onResult: (RSVPResponse?) -> Unit) {
        // launch returns at once, and getOrNull turns every failure kind into null, so the
        // callback cannot tell a timeout from an HTTP or decode error.
        scope.launch { onResult(respondAsync(request).getOrNull()) }
    }

    /**
     * Same wrapper pattern. The underlying call still sends a fresh idempotency key, so each
     * invocation is a separate request.
     */
    @Deprecated("Use bulkRespondAsync(request): Result", ReplaceWith("bulkRespondAsync(request)"))
    fun bulkRespond(request: BulkRSVPRequest, onResult: (RSVPListResponse?) -> Unit) {
        scope.launch { onResult(bulkRespondAsync(request).getOrNull()) }
    }

    @Deprecated("Use updateRSVPAsync(request): Result", ReplaceWith("updateRSVPAsync(request)"))
    fun updateRSVP(request: UpdateRSVPRequest, onResult: (UpdateRSVPResponse?) -> Unit) {
        scope.launch { onResult(updateRSVPAsync(request).getOrNull()) }
    }

    /**
     * Lookup wrapper; no idempotency key is sent, and any failure is reported to the callback as
     * null.
     */
    @Deprecated("Use byGatheringAsync(gatheringId): Result", ReplaceWith("byGatheringAsync(gatheringId)"))
    fun byGathering(gatheringId: String, onResult: (RSVPListResponse?) -> Unit) {
        scope.launch { onResult(byGatheringAsync(gatheringId).getOrNull()) }
    }

    @Deprecated("Use byEventAsync(eventId): Result", ReplaceWith("byEventAsync(eventId)"))
    fun byEvent(eventId: String, onResult: (RSVPListResponse?) -> Unit) {
        scope.launch { onResult(byEventAsync(eventId).getOrNull()) }
    }

    @Deprecated("Use myAsync(gatheringId): Result", ReplaceWith("myAsync(gatheringId)"))
    fun my(gatheringId: String, onResult: (RSVPListResponse?) -> Unit) {
        scope.launch { onResult(myAsync(gatheringId).getOrNull()) }
    }
    // endregion
}
