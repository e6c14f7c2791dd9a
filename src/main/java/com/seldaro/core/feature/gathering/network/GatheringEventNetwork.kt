/*
 * Wraps five gathering-event REST routes on a Ktor client as suspend calls that return a Result
 * carrying a typed ApiError. Each call posts a JSON body, reads the reply through a size-capped
 * reader, turns non-2xx, blank or undecodable bodies into ApiError values, maps thrown exceptions
 * the same way, and finally passes the Result through failOnErrorEnvelope. Create, update and
 * delete attach an Idempotency-Key generated inside each call. The deprecated callback methods
 * launch the suspend versions on one shared scope and shrink their Result to a nullable value or a
 * Boolean.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.koin.mp.KoinPlatform

/**
 * The client is a constructor parameter so another HttpClient can be supplied; without one, every
 * request goes through seldaroClient.
 */
class GatheringEventNetwork(
    private val client: HttpClient = seldaroClient
) {
    /**
     * Used only to decode 2xx response bodies into the expected response type; request bodies are
     * handed to setBody as objects.
     */
    private val json = AppJson.json

    companion object {
        private const val TAG = "GatheringEventNetwork"

        /**
         * Resolves the instance from Koin inside SeldaroKoin.run; whether repeated calls return
         * the same object depends on how the Koin module registers this class.
         */
        fun shared(): GatheringEventNetwork = SeldaroKoin.run { KoinPlatform.getKoin().get() }
    }

    /**
     * Used only by the deprecated callback methods, so their coroutines run here rather than in
     * the caller's scope and keep going even if the caller is gone.
     */
    private val scope = gatheringCallbackScope("GatheringEventNetwork")

    /** Full URL of a gathering-event route, from [SeldaroConfig.getRestApiEndPointFor]. */
    private fun route(path: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering-event", path)

    // ── Suspend API (returns Result with typed ApiError) ──────────────────────────────

    // POST /api/gathering-event/create (with Idempotency-Key)
    suspend fun createAsync(request: CreateGatheringEventRequest): Result<GatheringEventResponse> {
        // Generated once per invocation, before the request is built, so one call sends one key. A
        // null key just omits the header. A caller that retries by calling createAsync again gets
        // a new key, so the server sees the retry as a separate request.
        val idempotencyKey = IdempotencyKey.fresh()
        val operation = "create"
        // The try produces a Result instead of returning early, so every outcome, success or
        // failure, reaches the single failOnErrorEnvelope step at the end.
        val body: Result<GatheringEventResponse> = try {
            val response = client.post(route("/create")) {
                contentType(ContentType.Application.Json)
                if (idempotencyKey != null) header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Status is read before the body so each branch below can attach it to the error it
            // builds.
            val status = response.status.value
            // A failure from readCappedResponseBody, such as an over-limit or unreadable body, is
            // passed on unchanged by onFailure. Only a body that was read reaches the status
            // checks.
            readCappedResponseBody(response, TAG, operation).fold(
                onSuccess = { rawBody ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, rawBody))
                    } else if (rawBody.isBlank()) {
                        SeldaroLogger.e(TAG, "$operation: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            val decoded = json.decodeFromString(GatheringEventResponse.serializer(), rawBody)
                            SeldaroLogger.d(TAG, "$operation: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                            // The decoder's message is copied into the ApiError, and the status
                            // kept is the 2xx code that came with the bad body.
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            // On the JVM, the coroutine CancellationException is this java.util.concurrent type,
            // so this branch must stay ahead of the Throwable catch at the bottom.
            throw e
        } catch (e: ResponseException) {
            // Reached only when the client throws on a bad status rather than returning the
            // response. apiErrorForResponseException builds the ApiError from the exception.
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            // This catch must stay above the IOException one: Ktor's HttpRequestTimeoutException
            // is an IOException, so swapping them would report timeouts as network_error.
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Any remaining Throwable, including serialization errors thrown while building the
            // request, is reported as network_error with its message, or a fixed text when the
            // message is null.
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The decoded object's status and message are handed to failOnErrorEnvelope, which decides
        // whether a successful decode still counts as a failure. Its rule for that is defined in
        // the network package.
        return body.failOnErrorEnvelope(
            TAG, operation, { it.status }, { it.message })
    }

    // POST /api/gathering-event/update (with Idempotency-Key)
    suspend fun updateAsync(request: UpdateGatheringEventRequest): Result<GatheringEventResponse> {
        // Same flow as createAsync, with its own fresh key. Only the route, the request type and
        // the operation name used in logs and errors differ.
        val idempotencyKey = IdempotencyKey.fresh()
        val operation = "update"
        val body: Result<GatheringEventResponse> = try {
            // The whole request object is posted as the body; no id is added or checked here.
            val response = client.post(route("/update")) {
                contentType(ContentType.Application.Json)
                if (idempotencyKey != null) header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            readCappedResponseBody(response, TAG, operation).fold(
                onSuccess = { rawBody ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, rawBody))
                    } else if (rawBody.isBlank()) {
                        SeldaroLogger.e(TAG, "$operation: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            val decoded = json.decodeFromString(GatheringEventResponse.serializer(), rawBody)
                            SeldaroLogger.d(TAG, "$operation: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            // Kept first among the catches for the same reason as in createAsync.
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
        // Like every suspend method here, the final Result is always the envelope-checked one.
        return body.failOnErrorEnvelope(
            TAG, operation, { it.status }, { it.message })
    }

    // POST /api/gathering-event/retrieve
    suspend fun retrieveAsync(eventId: String): Result<GatheringEventResponse> {
        // Read-only route, so no Idempotency-Key is sent; the id is wrapped in RetrieveByIdRequest
        // to form the JSON body.
        val operation = "retrieve"
        val body: Result<GatheringEventResponse> = try {
            val response = client.post(route("/retrieve")) {
                contentType(ContentType.Application.Json)
                // eventId is sent as given; a blank or unknown id is left for the server to
                // reject.
                setBody(RetrieveByIdRequest(eventId))
            }
            val status = response.status.value
            readCappedResponseBody(response, TAG, operation).fold(
                onSuccess = { rawBody ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, rawBody))
                    } else if (rawBody.isBlank()) {
                        SeldaroLogger.e(TAG, "$operation: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            // A 2xx body that fails to decode as GatheringEventResponse becomes a
                            // decode_error failure, not a null success.
                            val decoded = json.decodeFromString(GatheringEventResponse.serializer(), rawBody)
                            SeldaroLogger.d(TAG, "$operation: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            // Cancellation propagates out of retrieveAsync just as it does from the other suspend
            // methods.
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
        return body.failOnErrorEnvelope(
            TAG, operation, { it.status }, { it.message })
    }

    // POST /api/gathering-event/gathering
    suspend fun byGatheringAsync(gatheringId: String): Result<GatheringEventListResponse> {
        // Also sent without an Idempotency-Key. The gathering id is wrapped in
        // RetrieveByGatheringIdRequest.
        val operation = "byGathering"
        val body: Result<GatheringEventListResponse> = try {
            val response = client.post(route("/gathering")) {
                contentType(ContentType.Application.Json)
                setBody(RetrieveByGatheringIdRequest(gatheringId))
            }
            val status = response.status.value
            readCappedResponseBody(response, TAG, operation).fold(
                onSuccess = { rawBody ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, rawBody))
                    } else if (rawBody.isBlank()) {
                        SeldaroLogger.e(TAG, "$operation: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            // Unlike the other methods, this one decodes the list response type;
                            // the body must match GatheringEventListResponse or the call fails
                            // with decode_error.
                            val decoded = json.decodeFromString(GatheringEventListResponse.serializer(), rawBody)
                            SeldaroLogger.d(TAG, "$operation: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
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
        // The envelope check reads status and message from the list wrapper, not from individual
        // items.
        return body.failOnErrorEnvelope(
            TAG, operation, { it.status }, { it.message })
    }

    // POST /api/gathering-event/delete (with Idempotency-Key)
    suspend fun deleteAsync(eventId: String, gatheringId: String): Result<Unit> {
        // Delete carries a fresh Idempotency-Key like create and update, but it needs both ids in
        // the body.
        val idempotencyKey = IdempotencyKey.fresh()
        val operation = "delete"
        val body: Result<GatheringAck> = try {
            val response = client.post(route("/delete")) {
                contentType(ContentType.Application.Json)
                if (idempotencyKey != null) header("Idempotency-Key", idempotencyKey)
                setBody(DeleteGatheringEventRequest(eventId, gatheringId))
            }
            val status = response.status.value
            readCappedResponseBody(response, TAG, operation).fold(
                onSuccess = { rawBody ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, rawBody))
                    } else if (rawBody.isBlank()) {
                        SeldaroLogger.e(TAG, "$operation: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            // The acknowledgement is decoded only so the envelope check below can
                            // read its status and message.
                            val decoded = json.decodeFromString(GatheringAck.serializer(), rawBody)
                            SeldaroLogger.d(TAG, "$operation: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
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
        // map { } drops the GatheringAck after the envelope check, so callers see only success or
        // the ApiError.
        return body.failOnErrorEnvelope(
            TAG, operation, { it.status }, { it.message }).map { }
    }

    // ── Legacy callback API (deprecated; use suspend *Async) ────────────────────────
    @Deprecated("Use createAsync(request): Result", ReplaceWith("createAsync(request)"))
    fun create(request: CreateGatheringEventRequest, onResult: (GatheringEventResponse?) -> Unit) {
        // getOrNull turns every failure into null, so a callback cannot tell a timeout from a
        // server or decode error. The callback runs on the scope's context, not the caller's.
        scope.launch { onResult(createAsync(request).getOrNull()) }
    }

    /**
     * Same wrapper shape as create: launched on the shared scope, and any failure reaches onResult
     * as null.
     */
    @Deprecated("Use updateAsync(request): Result", ReplaceWith("updateAsync(request)"))
    fun update(request: UpdateGatheringEventRequest, onResult: (GatheringEventResponse?) -> Unit) {
        // Each call launches its own coroutine, so overlapping calls can finish and call back in
        // any order.
        scope.launch { onResult(updateAsync(request).getOrNull()) }
    }

    /**
     * Any failure, including a 2xx body that fails to decode, arrives at the callback as null.
     */
    @Deprecated("Use retrieveAsync(eventId): Result", ReplaceWith("retrieveAsync(eventId)"))
    fun retrieve(eventId: String, onResult: (GatheringEventResponse?) -> Unit) {
        // No handle is returned, so the launched retrieval cannot be cancelled by the caller.
        scope.launch { onResult(retrieveAsync(eventId).getOrNull()) }
    }

    /**
     * An empty list from the server still counts as success; null means the call failed.
     */
    @Deprecated("Use byGatheringAsync(gatheringId): Result", ReplaceWith("byGatheringAsync(gatheringId)"))
    fun byGathering(gatheringId: String, onResult: (GatheringEventListResponse?) -> Unit) {
        // The callback receives the whole list wrapper, or null on any failure.
        scope.launch { onResult(byGatheringAsync(gatheringId).getOrNull()) }
    }

    /**
     * Reduced to a Boolean because deleteAsync yields Unit on success.
     */
    @Deprecated("Use deleteAsync(eventId, gatheringId): Result", ReplaceWith("deleteAsync(eventId, gatheringId)"))
    fun delete(eventId: String, gatheringId: String, onResult: (Boolean) -> Unit) {
        // false covers every failure case, including network errors and an envelope the server
        // marks as failed; true only when the whole chain succeeded.
        scope.launch { onResult(deleteAsync(eventId, gatheringId).isSuccess) }
    }

}
