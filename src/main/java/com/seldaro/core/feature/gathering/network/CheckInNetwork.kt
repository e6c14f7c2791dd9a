/*
 * Posts JSON check-in requests to endpoints under "/api/checkin" and returns each reply as a
 * Kotlin Result. Each suspend method builds its request inside a send lambda and hands it to
 * execute. execute reads a capped body, decodes a 2xx reply into the expected type and maps every
 * failure to an ApiError. That Result is then passed to failOnErrorEnvelope with selectors for the
 * decoded body's status and message. The deprecated callback methods launch the matching suspend
 * method on a shared scope and report only the success value, or null.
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Network class for check-in endpoints.
 *
 * Exposes `suspend fun ...Async(): Result<T>` as the canonical surface, plus
 * `@Deprecated` callback overloads that forward to it.
 */
class CheckInNetwork(
    private val client: HttpClient = seldaroClient,
) {
    companion object {
        private const val TAG = "CheckInNetwork"

        /**
         * Resolves the instance from the global Koin container, so it only works after a
         * CheckInNetwork definition has been registered there.
         */
        fun shared(): CheckInNetwork = KoinPlatform.getKoin().get()
    }

    private val json = AppJson.json
    /**
     * Used only by the deprecated callback methods, which have no caller coroutine to suspend in.
     */
    private val scope = gatheringCallbackScope(TAG)

    /**
     * Joins the "/api/checkin" base with a sub-path such as "/scan" through the shared
     * SeldaroConfig.
     */
    private fun route(path: String) =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/checkin", path)

    // --- Suspend API -----------------------------------------------------

    suspend fun scanAsync(request: ScanCheckInRequest): Result<CheckInResponse> {
        // The key is created outside the send lambda, and execute calls send once, so each
        // scanAsync call sends exactly one key.
        val idempotencyKey = IdempotencyKey.fresh()
        return execute<CheckInResponse>("scan") {
                client.post(route("/scan")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            }.failOnErrorEnvelope(
            TAG, "scan", { it.status }, { it.message },
        )
    }

    suspend fun manualAsync(request: ScanCheckInRequest): Result<CheckInResponse> {
        // Same flow as scanAsync, with its own key per call and the "manual" operation name in
        // logs.
        val idempotencyKey = IdempotencyKey.fresh()
        return execute<CheckInResponse>("manual") {
                client.post(route("/manual")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            }.failOnErrorEnvelope(
            TAG, "manual", { it.status }, { it.message },
        )
    }

    suspend fun amendHeadCountAsync(request: AmendHeadCountRequest): Result<CheckInResponse> {
        // Posts an AmendHeadCountRequest to "/heads" and decodes the same CheckInResponse shape as
        // scan and manual.
        val idempotencyKey = IdempotencyKey.fresh()
        return execute<CheckInResponse>("heads") {
                client.post(route("/heads")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            }.failOnErrorEnvelope(
            TAG, "heads", { it.status }, { it.message },
        )
    }

    /**
     * Unlike the three write calls, stats and live send no Idempotency-Key header.
     */
    suspend fun statsAsync(gatheringId: String, eventId: String): Result<CheckInStatsResponse> = execute<CheckInStatsResponse>("stats") {
            val request = CheckInStatsRequest(gatheringId = gatheringId, eventId = eventId)
            client.post(route("/stats")) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        }.failOnErrorEnvelope(
        TAG, "stats", { it.status }, { it.message },
    )

    /**
     * limit defaults to 20 and goes into the request body unchanged, with no range check here.
     */
    suspend fun liveAsync(gatheringId: String, eventId: String, limit: Int = 20): Result<CheckInListResponse> = execute<CheckInListResponse>("live") {
            val request = LiveCheckInsRequest(gatheringId = gatheringId, eventId = eventId, limit = limit)
            client.post(route("/live")) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        }.failOnErrorEnvelope(
        TAG, "live", { it.status }, { it.message },
    )

    // --- Callback shims --------------------------------------------------

    @Deprecated("Use scanAsync(request): Result", ReplaceWith("scanAsync(request)"))
    fun scan(request: ScanCheckInRequest, onResult: (CheckInResponse?) -> Unit) {
        // getOrNull collapses every failure to null, so callers of these methods cannot tell a
        // timeout from an HTTP or decode error.
        scope.launch { onResult(scanAsync(request).getOrNull()) }
    }

    @Deprecated("Use manualAsync(request): Result", ReplaceWith("manualAsync(request)"))
    fun manual(request: ScanCheckInRequest, onResult: (CheckInResponse?) -> Unit) {
        scope.launch { onResult(manualAsync(request).getOrNull()) }
    }

    @Deprecated("Use amendHeadCountAsync(request): Result", ReplaceWith("amendHeadCountAsync(request)"))
    fun amendHeadCount(request: AmendHeadCountRequest, onResult: (CheckInResponse?) -> Unit) {
        scope.launch { onResult(amendHeadCountAsync(request).getOrNull()) }
    }

    @Deprecated("Use statsAsync(gatheringId, eventId): Result", ReplaceWith("statsAsync(gatheringId, eventId)"))
    fun stats(gatheringId: String, eventId: String, onResult: (CheckInStatsResponse?) -> Unit) {
        scope.launch { onResult(statsAsync(gatheringId, eventId).getOrNull()) }
    }

    @Deprecated("Use liveAsync(gatheringId, eventId, limit): Result", ReplaceWith("liveAsync(gatheringId, eventId, limit)"))
    fun live(gatheringId: String, eventId: String, limit: Int = 20, onResult: (CheckInListResponse?) -> Unit) {
        scope.launch { onResult(liveAsync(gatheringId, eventId, limit).getOrNull()) }
    }

    // --- Shared machinery -----------------------------------------------

    /**
     * Sends the request, reads the capped body and decodes a 2xx response,
     * mapping every failure to an [ApiError].
     */
    private suspend inline fun <reified T> execute(
        operation: String,
        crossinline send: suspend () -> HttpResponse,
    ): Result<T> = try {
        // Any exception thrown by send, including client-side ResponseException or timeouts, is
        // handled by the outer catch chain below.
        val response = send()
        val status = response.status.value
        val body = readCappedResponseBody(response, TAG, operation)
            .getOrElse { return Result.failure(it) }
        // Status is checked before blankness, so a non-2xx reply with an empty body still goes to
        // apiErrorForErrorBody with its status code.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
            Result.failure(apiErrorForErrorBody(status, body))
        } else if (body.isBlank()) {
            SeldaroLogger.e(TAG, "$operation: blank response body")
            Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
        } else {
            try {
                val decoded = json.decodeFromString<T>(body)
                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                // The original status is kept, so a 200 whose body fails to parse reports status
                // 200 with code "decode_error".
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        }
    } catch (e: CancellationException) {
        // Also rethrown at the outer level so cancellation during send or the body read is not
        // swallowed.
        throw e
    } catch (e: ResponseException) {
        Result.failure(apiErrorForResponseException(e, TAG, operation))
    } catch (e: HttpRequestTimeoutException) {
        // Handled before the IOException branch so timeouts map to ApiError.Timeout instead of a
        // generic network error.
        SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
        Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
        SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
        Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
        // Catch-all for anything not matched above; it is reported as a network_error with the
        // exception kept as cause.
        SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
        Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }

}
