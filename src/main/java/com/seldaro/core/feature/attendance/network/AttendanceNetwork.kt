/*
 * Sends attendance requests as JSON POSTs and turns each reply into a Result. Each Async method
 * passes its route and a method name for logging to postEnvelope, which performs the request and
 * decodes the response type. unwrapEnvelope then takes the status, a non-blank message and the
 * payload, while deleteAsync uses failOnErrorEnvelope and keeps the whole response. The deprecated
 * callback methods only call their Async counterpart and fold the failure into an empty list, null
 * or false. Apart from the injected client, the class holds no state, and each request gets its
 * own idempotency key.
 */
package com.seldaro.core.feature.attendance.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.attendance.event.AttendanceEvent
import com.seldaro.core.feature.attendance.model.Attendance
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.unwrapEnvelope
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
import org.koin.mp.KoinPlatform

/**
 * Attendance reads, check-in/out, marking and regularization over the [AttendanceEvent.api] REST endpoints.
 */
class AttendanceNetwork(
    private val client: HttpClient = seldaroClient,
) : BaseNetwork(), IAttendanceNetwork {

    /**
     * Kept for callback callers; new code should use retrieveAsync.
     */
    @Deprecated("Collapses every failure to an empty list; use retrieveAsync, which returns a typed ApiError")
    override suspend fun retrieve(request: RetrieveAttendanceRequest, onResult: (List<Attendance>) -> Unit) {
        // A failed call and a call that found no rows both reach onResult as an empty list.
        onResult(retrieveAsync(request).fold(onSuccess = { it }, onFailure = { emptyList() }))
    }

    /**
     * The message lambda turns a null or blank message into null, so unwrapEnvelope receives no
     * text rather than an empty string; the payload is handed over as the result value.
     */
    override suspend fun retrieveAsync(request: RetrieveAttendanceRequest): Result<List<Attendance>> =
        postEnvelope<RetrieveAttendanceRequest, RetrieveAttendanceResponse>(AttendanceEvent.retrieve, "retrieve", request).unwrapEnvelope(TAG, "retrieve", { it.status }, { it.message?.takeIf { message -> !message.isBlank() } }, { it.payload })

    @Deprecated("Collapses every failure to an empty list; use teamAttendanceAsync, which returns a typed ApiError")
    override suspend fun teamAttendance(request: TeamAttendanceRequest, onResult: (List<Attendance>) -> Unit) {
        onResult(teamAttendanceAsync(request).fold(onSuccess = { it }, onFailure = { emptyList() }))
    }

    override suspend fun teamAttendanceAsync(request: TeamAttendanceRequest): Result<List<Attendance>> =
        postEnvelope<TeamAttendanceRequest, TeamAttendanceResponse>(AttendanceEvent.teamAttendance, "teamAttendance", request).unwrapEnvelope(TAG, "teamAttendance", { it.status }, { it.message?.takeIf { message -> !message.isBlank() } }, { it.payload })

    /**
     * The callback receives null on any failure, so it cannot tell a timeout from a server
     * rejection.
     */
    @Deprecated("Collapses every failure to null; use checkInAsync, which returns a typed ApiError")
    override suspend fun checkIn(request: CheckInRequest, onResult: (Attendance?) -> Unit) {
        onResult(checkInAsync(request).fold(onSuccess = { it }, onFailure = { null }))
    }

    /**
     * checkIn and checkOut both decode the same AttendanceCheckInResponse envelope.
     */
    override suspend fun checkInAsync(request: CheckInRequest): Result<Attendance> =
        postEnvelope<CheckInRequest, AttendanceCheckInResponse>(AttendanceEvent.checkIn, "checkIn", request).unwrapEnvelope(TAG, "checkIn", { it.status }, { it.message?.takeIf { message -> !message.isBlank() } }, { it.payload })

    @Deprecated("Collapses every failure to null; use checkOutAsync, which returns a typed ApiError")
    override suspend fun checkOut(request: CheckOutRequest, onResult: (Attendance?) -> Unit) {
        onResult(checkOutAsync(request).fold(onSuccess = { it }, onFailure = { null }))
    }

    override suspend fun checkOutAsync(request: CheckOutRequest): Result<Attendance> =
        postEnvelope<CheckOutRequest, AttendanceCheckInResponse>(AttendanceEvent.checkOut, "checkOut", request).unwrapEnvelope(TAG, "checkOut", { it.status }, { it.message?.takeIf { message -> !message.isBlank() } }, { it.payload })

    @Deprecated("Collapses every failure to null; use statsAsync, which returns a typed ApiError")
    override suspend fun stats(request: AttendanceStatsRequest, onResult: (Map<String, Double>?) -> Unit) {
        onResult(statsAsync(request).fold(onSuccess = { it }, onFailure = { null }))
    }

    /**
     * The stats payload is a map from names to numbers, for example a key for total hours with its
     * value.
     */
    override suspend fun statsAsync(request: AttendanceStatsRequest): Result<Map<String, Double>> =
        postEnvelope<AttendanceStatsRequest, AttendanceStatsResponse>(AttendanceEvent.stats, "stats", request).unwrapEnvelope(TAG, "stats", { it.status }, { it.message?.takeIf { message -> !message.isBlank() } }, { it.payload })

    @Deprecated("Collapses every failure to null; use createAsync, which returns a typed ApiError")
    override suspend fun create(request: CreateAttendanceRequest, onResult: (Attendance?) -> Unit) {
        onResult(createAsync(request).fold(onSuccess = { it }, onFailure = { null }))
    }

    override suspend fun createAsync(request: CreateAttendanceRequest): Result<Attendance> =
        postEnvelope<CreateAttendanceRequest, CreateAttendanceResponse>(AttendanceEvent.create, "create", request).unwrapEnvelope(TAG, "create", { it.status }, { it.message?.takeIf { message -> !message.isBlank() } }, { it.payload })

    @Deprecated("Collapses every failure to null; use updateAsync, which returns a typed ApiError")
    override suspend fun update(request: UpdateAttendanceRequest, onResult: (Attendance?) -> Unit) {
        onResult(updateAsync(request).fold(onSuccess = { it }, onFailure = { null }))
    }

    override suspend fun updateAsync(request: UpdateAttendanceRequest): Result<Attendance> =
        postEnvelope<UpdateAttendanceRequest, UpdateAttendanceResponse>(AttendanceEvent.update, "update", request).unwrapEnvelope(TAG, "update", { it.status }, { it.message?.takeIf { message -> !message.isBlank() } }, { it.payload })

    @Deprecated("Collapses every failure to null; use regularizeAsync, which returns a typed ApiError")
    override suspend fun regularize(request: RegularizeAttendanceRequest, onResult: (Attendance?) -> Unit) {
        onResult(regularizeAsync(request).fold(onSuccess = { it }, onFailure = { null }))
    }

    override suspend fun regularizeAsync(request: RegularizeAttendanceRequest): Result<Attendance> =
        postEnvelope<RegularizeAttendanceRequest, RegularizeAttendanceResponse>(AttendanceEvent.regularize, "regularize", request).unwrapEnvelope(TAG, "regularize", { it.status }, { it.message?.takeIf { message -> !message.isBlank() } }, { it.payload })

    @Deprecated("Collapses every failure to an empty list; use bulkMarkAsync, which returns a typed ApiError")
    override suspend fun bulkMark(request: BulkMarkAttendanceRequest, onResult: (List<Attendance>) -> Unit) {
        onResult(bulkMarkAsync(request).fold(onSuccess = { it }, onFailure = { emptyList() }))
    }

    /**
     * AttendanceResponse's message is read without a safe call, and the value is the attendances
     * list inside the payload, not the payload itself.
     */
    override suspend fun bulkMarkAsync(request: BulkMarkAttendanceRequest): Result<List<Attendance>> =
        postEnvelope<BulkMarkAttendanceRequest, AttendanceResponse>(AttendanceEvent.bulkMark, "bulkMark", request).unwrapEnvelope(TAG, "bulkMark", { it.status }, { it.message.takeIf { message -> !message.isBlank() } }, { it.payload?.attendances })

    @Deprecated("Collapses every failure to false; use deleteAsync, which returns a typed ApiError")
    override suspend fun delete(request: DeleteAttendanceRequest, onResult: (Boolean) -> Unit) {
        // Any successful result counts as true, and the DeleteAttendanceResponse content is
        // ignored.
        onResult(deleteAsync(request).fold(onSuccess = { true }, onFailure = { false }))
    }

    /**
     * failOnErrorEnvelope keeps the entire response as the value, because a delete has no payload
     * to extract.
     */
    override suspend fun deleteAsync(request: DeleteAttendanceRequest): Result<DeleteAttendanceResponse> =
        postEnvelope<DeleteAttendanceRequest, DeleteAttendanceResponse>(AttendanceEvent.delete, "delete", request).failOnErrorEnvelope(TAG, "delete", { it.status }, { it.message?.takeIf { message -> !message.isBlank() } })

    /**
     * POSTs [body] as JSON to [AttendanceEvent.api] + [route] and decodes the 2xx body as [E];
     * every failure except cancellation is mapped to an [ApiError].
     */
    private suspend inline fun <reified B, reified E> postEnvelope(
        route: String,
        method: String,
        body: B,
    ): Result<E> {
        // A new key is made for each call and sent on this request only, so calling a method again
        // sends a different key and the server cannot treat it as a repeat of the first.
        val idempotencyKey = IdempotencyKey.fresh()
        // The decoder is read into a local once, so every branch below uses the same instance.
        val decoder = decoder
        return try {
            // The base URL is looked up from the shared config on every call, so a changed
            // endpoint applies to the next request.
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor(AttendanceEvent.api, route)) {
                contentType(ContentType.Application.Json)
                // The key made above goes on this request only.
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            // The status code is kept for the error values; for example, a 404 with a JSON body
            // becomes apiErrorForErrorBody(404, text).
            val code = response.status.value
            // The body is read before the status is checked, so error responses can still give
            // their details to apiErrorForErrorBody. A failure to read the body is passed on
            // unchanged.
            response.readCappedResponseBody(TAG, method).fold(
                onSuccess = { text ->
                    if (!response.status.isSuccess()) {
                        // Non-2xx statuses are handled before the blank check, so an empty error
                        // body still yields an HTTP error and not empty_response.
                        SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                        Result.failure(apiErrorForErrorBody(code, text))
                    } else if (text.isBlank()) {
                        SeldaroLogger.e(TAG, "$method: blank response body")
                        // A 2xx reply with a blank body, such as a 204, fails with
                        // "empty_response" and carries the status code.
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                    } else {
                        try {
                            // The reified E lets the decoder pick the response serializer at this
                            // call site.
                            val decoded = decoder.decodeFromString<E>(text)
                            SeldaroLogger.d(TAG, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so the coroutine stops instead of the
                            // cancellation being reported as a decode_error.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                            // A 2xx body that does not match E is reported as a server error with
                            // the HTTP code, not as a network error.
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Same as the inner handler: cancellation must propagate, and the catch-all below
            // would otherwise swallow it.
            throw e
        } catch (e: ResponseException) {
            // This catch applies only when the client is set to throw on non-2xx statuses;
            // otherwise those statuses are handled by the isSuccess branch above.
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            // This handler is placed ahead of the IOException branch so that timeouts get their
            // own Timeout error type.
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            // When the exception has no message, a fixed text is used so the ApiError always has
            // one.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Anything else, including Errors, is turned into a Network failure instead of
            // escaping the caller.
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * shared() resolves through Koin, so callers get the instance the DI module registered, not a
     * new AttendanceNetwork.
     */
    companion object {
        /**
         * This log tag is also passed to readCappedResponseBody, unwrapEnvelope and the error
         * mappers.
         */
        private const val TAG = "AttendanceNetwork"

        /** Returns the DI-owned shared `AttendanceNetwork`. */
        fun shared(): AttendanceNetwork = KoinPlatform.getKoin().get()
    }
}
