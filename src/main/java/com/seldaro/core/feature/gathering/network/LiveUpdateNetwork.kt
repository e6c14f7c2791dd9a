/*
 * Wraps the server's live-update endpoints as suspend calls that return Result values and never
 * throw, except that coroutine cancellation is rethrown. Each suspend method builds a JSON POST
 * and reads the body through a size-capped reader. It then sorts the outcome into a read error, an
 * HTTP error, an empty body, a decode failure or a decoded value. A caught exception becomes an
 * ApiError instead, and every outcome then passes through failOnErrorEnvelope. The deprecated
 * callback methods launch the matching suspend method in a shared scope and reduce its Result to a
 * nullable value or a Boolean.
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * The client defaults to the shared seldaroClient, and passing another HttpClient lets a caller
 * supply one with different settings.
 */
class LiveUpdateNetwork(
            private val client: HttpClient = seldaroClient) {
    /**
     * This is the app-wide Json configuration used for every response decode here, so all decoding
     * follows its settings.
     */
    private val json: Json = AppJson.json
    /**
     * The deprecated callback methods launch their work in this scope and nowhere else, so their
     * requests run outside the caller's coroutine.
     */
    private val scope = gatheringCallbackScope("LiveUpdateNetwork")

    /**
     * Builds the full URL for a path under "/api/live" through SeldaroConfig on every request
     * rather than caching it.
     */
    private fun route(path: String) = SeldaroConfig.shared().getRestApiEndPointFor("/api/live", path)

    companion object {
        private const val TAG = "LiveUpdateNetwork"
        // Looks up the instance from Koin, so a definition for this class must be registered
        // before the first call.
        fun shared(): LiveUpdateNetwork {
            return KoinPlatform.getKoin().get()
        }
    }

    /**
     * Posts the request to /broadcast and returns the decoded LiveUpdateResponse, or an ApiError
     * failure; a transport exception becomes a failure value rather than being thrown.
     */
    suspend fun broadcastAsync(request: BroadcastUpdateRequest): Result<LiveUpdateResponse> {
        // A new key is made for each call, and when fresh() returns null the request is sent
        // without the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val result: Result<LiveUpdateResponse> = try {
            val response = client.post(route("/broadcast")) {
                contentType(ContentType.Application.Json)
                idempotencyKey?.let { header("Idempotency-Key", it) }
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status is checked, so an error response's body is also
            // available for apiErrorForErrorBody; a failed or over-limit read is passed through as
            // is.
            val bodyResult = readCappedResponseBody(response, TAG, "broadcast")
            val readError = bodyResult.exceptionOrNull()
            if (readError != null) {
                Result.failure(readError)
            } else {
                val body = bodyResult.getOrThrow()
                // An explicit status check covers non-2xx replies that reach this point without
                // Ktor having thrown a ResponseException.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "broadcast: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "broadcast: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    // Decode failures are caught here, not by the outer catches, so a malformed
                    // 2xx body becomes a "decode_error" that keeps its HTTP status.
                    try {
                        val decoded = json.decodeFromString(LiveUpdateResponse.serializer(), body)
                        SeldaroLogger.d(TAG, "broadcast: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "broadcast: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "broadcast"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "broadcast timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "broadcast I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "broadcast failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Both successes and failures go through failOnErrorEnvelope, which receives accessors for
        // the decoded body's status and message fields.
        return result.failOnErrorEnvelope(TAG, "broadcast", { it.status }, { it.message })
    }

    /**
     * Same flow as broadcastAsync, but posts the gathering id to /gathering and decodes a
     * LiveUpdateListResponse; no idempotency key is sent.
     */
    suspend fun byGatheringAsync(gatheringId: String): Result<LiveUpdateListResponse> {
        val result: Result<LiveUpdateListResponse> = try {
            val response = client.post(route("/gathering")) {
                contentType(ContentType.Application.Json)
                setBody(RetrieveByGatheringIdRequest(gatheringId))
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, TAG, "byGathering")
            val readError = bodyResult.exceptionOrNull()
            if (readError != null) {
                Result.failure(readError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "byGathering: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "byGathering: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString(LiveUpdateListResponse.serializer(), body)
                        SeldaroLogger.d(TAG, "byGathering: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "byGathering: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "byGathering"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "byGathering timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "byGathering I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "byGathering failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        return result.failOnErrorEnvelope(TAG, "byGathering", { it.status }, { it.message })
    }

    /**
     * Identical to byGatheringAsync except that the request goes to /active; both wrap the id in
     * RetrieveByGatheringIdRequest.
     */
    suspend fun activeAsync(gatheringId: String): Result<LiveUpdateListResponse> {
        val result: Result<LiveUpdateListResponse> = try {
            val response = client.post(route("/active")) {
                contentType(ContentType.Application.Json)
                setBody(RetrieveByGatheringIdRequest(gatheringId))
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, TAG, "active")
            val readError = bodyResult.exceptionOrNull()
            if (readError != null) {
                Result.failure(readError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "active: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "active: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString(LiveUpdateListResponse.serializer(), body)
                        SeldaroLogger.d(TAG, "active: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "active: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "active"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "active timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "active I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "active failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        return result.failOnErrorEnvelope(TAG, "active", { it.status }, { it.message })
    }

    /**
     * Posts the update id to /delete with a per-call idempotency key and reports only whether the
     * delete went through.
     */
    suspend fun deleteAsync(updateId: String): Result<Unit> {
        val idempotencyKey = IdempotencyKey.fresh()
        val result: Result<GatheringAck> = try {
            val response = client.post(route("/delete")) {
                contentType(ContentType.Application.Json)
                idempotencyKey?.let { header("Idempotency-Key", it) }
                setBody(DeleteByIdRequest(updateId))
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, TAG, "delete")
            val readError = bodyResult.exceptionOrNull()
            if (readError != null) {
                Result.failure(readError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "delete: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "delete: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        // The acknowledgment is decoded so that a non-JSON 2xx body still counts
                        // as a failure and the envelope check can read its status and message.
                        val decoded = json.decodeFromString(GatheringAck.serializer(), body)
                        SeldaroLogger.d(TAG, "delete: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "delete: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "delete"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "delete timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "delete I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The envelope check runs on the GatheringAck, and map {} then drops it, so callers get
        // Unit on success and the failure unchanged otherwise.
        return result.failOnErrorEnvelope(TAG, "delete", { it.status }, { it.message }).map {}
    }

    /**
     * Each deprecated wrapper returns right away, and its callback runs later from the shared
     * scope, not on the caller's coroutine.
     */
    @Deprecated("Use broadcastAsync(request): Result", ReplaceWith("broadcastAsync(request)"))
    fun broadcast(
        request: BroadcastUpdateRequest,
        onResult: (LiveUpdateResponse?) -> Unit
    ) {
        // getOrNull collapses every failure to null, so the callback cannot tell a timeout from a
        // server error.
        scope.launch { onResult(broadcastAsync(request).getOrNull()) }
    }

    @Deprecated("Use byGatheringAsync(gatheringId): Result", ReplaceWith("byGatheringAsync(gatheringId)"))
    fun byGathering(
        gatheringId: String,
        onResult: (LiveUpdateListResponse?) -> Unit
    ) {
        scope.launch { onResult(byGatheringAsync(gatheringId).getOrNull()) }
    }

    @Deprecated("Use activeAsync(gatheringId): Result", ReplaceWith("activeAsync(gatheringId)"))
    fun active(gatheringId: String, onResult: (LiveUpdateListResponse?) -> Unit) {
        scope.launch { onResult(activeAsync(gatheringId).getOrNull()) }
    }

    @Deprecated("Use deleteAsync(updateId): Result", ReplaceWith("deleteAsync(updateId)"))
    fun delete(updateId: String, onResult: (Boolean) -> Unit) {
        // isSuccess turns the Result into true only when every step, including the envelope check,
        // succeeded.
        scope.launch { onResult(deleteAsync(updateId).isSuccess) }
    }
}
