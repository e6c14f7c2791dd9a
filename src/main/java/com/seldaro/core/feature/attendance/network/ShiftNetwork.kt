/*
 * Wraps the `/api/shift` create, retrieve, update and delete endpoints in calls that return a
 * typed `Result`, with older callback variants layered on top. Each public call goes through the
 * single `postEnvelope` helper, which sends a JSON POST with a fresh idempotency key and turns the
 * HTTP outcome into either a decoded response or an `ApiError`. The decoded response then passes
 * to `unwrapEnvelope` or `failOnErrorEnvelope`, along with selectors for its status, its message
 * (blank counts as absent) and, except for delete, its payload.
 */
package com.seldaro.core.feature.attendance.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.attendance.model.Shift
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
 * Shift CRUD (create / retrieve / update / delete) over the `/api/shift` REST endpoints.
 */
class ShiftNetwork(
    private val client: HttpClient = seldaroClient,
) : BaseNetwork(), IShiftNetwork {

    /**
     * @deprecated Success/failure collapses to `null`; the reason is dropped. Use [createAsync].
     */
    @Deprecated("Collapses every failure to null; use createAsync, which returns a typed ApiError")
    override suspend fun create(request: CreateShiftRequest, onResult: (Shift?) -> Unit) {
        // The success value is passed through unchanged, so a created shift that decodes as null
        // is indistinguishable from a failure here.
        onResult(createAsync(request).fold(onSuccess = { it }, onFailure = { null }))
    }

    /**
     * @deprecated Success/failure collapses to an empty list; the reason is dropped. Use [retrieveAsync].
     */
    @Deprecated("Collapses every failure to an empty list; use retrieveAsync, which returns a typed ApiError")
    override suspend fun retrieve(request: RetrieveShiftRequest, onResult: (List<Shift>) -> Unit) {
        // An empty list from the server and a failed call both reach the callback as an empty
        // list.
        onResult(retrieveAsync(request).fold(onSuccess = { it }, onFailure = { emptyList() }))
    }

    /**
     * @deprecated Success/failure collapses to `null`; the reason is dropped. Use [updateAsync].
     */
    @Deprecated("Collapses every failure to null; use updateAsync, which returns a typed ApiError")
    override suspend fun update(request: UpdateShiftRequest, onResult: (Shift?) -> Unit) {
        onResult(updateAsync(request).fold(onSuccess = { it }, onFailure = { null }))
    }

    /**
     * @deprecated Success/failure collapses to `false`; the reason is dropped. Use [deleteAsync].
     */
    @Deprecated("Collapses every failure to false; use deleteAsync, which returns a typed ApiError")
    override suspend fun delete(request: DeleteShiftRequest, onResult: (Boolean) -> Unit) {
        // Only success or failure is reported; the decoded `DeleteShiftResponse` itself is
        // discarded.
        onResult(deleteAsync(request).fold(onSuccess = { true }, onFailure = { false }))
    }

    /** Creates a shift. */
    override suspend fun createAsync(request: CreateShiftRequest): Result<Shift> =
        postEnvelope<CreateShiftRequest?, CreateShiftResponse>("/create", "create", request).unwrapEnvelope(TAG, "create", { it.status }, { it.message?.takeIf { message -> !message.isBlank() } }, { it.payload })

    /** Retrieves shift(s). */
    override suspend fun retrieveAsync(request: RetrieveShiftRequest): Result<List<Shift>> =
        postEnvelope<RetrieveShiftRequest?, RetrieveShiftResponse>("/retrieve", "retrieve", request).unwrapEnvelope(TAG, "retrieve", { it.status }, { it.message?.takeIf { message -> !message.isBlank() } }, { it.payload })

    /** Updates a shift. */
    override suspend fun updateAsync(request: UpdateShiftRequest): Result<Shift> =
        postEnvelope<UpdateShiftRequest?, UpdateShiftResponse>("/update", "update", request).unwrapEnvelope(TAG, "update", { it.status }, { it.message?.takeIf { message -> !message.isBlank() } }, { it.payload })

    /** Deletes a shift. */
    override suspend fun deleteAsync(request: DeleteShiftRequest): Result<DeleteShiftResponse> =
        postEnvelope<DeleteShiftRequest?, DeleteShiftResponse>("/delete", "delete", request).failOnErrorEnvelope(TAG, "delete", { it.status }, { it.message?.takeIf { message -> !message.isBlank() } })

    /**
     * POSTs [body] as JSON to `/api/shift` + [route] and decodes the 2xx body as [E];
     * every failure except cancellation is mapped to an [ApiError].
     */
    private suspend inline fun <reified B, reified E> postEnvelope(
        route: String,
        method: String,
        body: B,
    ): Result<E> {
        // The key is generated once per `postEnvelope` call, so two calls with the same request
        // send different keys.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = decoder
        return try {
            // The full URL joins the `/api/shift` base with the per-operation route, e.g.
            // "/create".
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/shift", route)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            val code = response.status.value
            // A failure from reading the capped body is returned as-is, skipping the status and
            // blank checks below.
            response.readCappedResponseBody(TAG, method).fold(
                onSuccess = { text ->
                    if (!response.status.isSuccess()) {
                        // The status check comes before the blank check, so a non-2xx reply with
                        // an empty body still maps through `apiErrorForErrorBody` with its real
                        // code.
                        SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                        Result.failure(apiErrorForErrorBody(code, text))
                    } else if (text.isBlank()) {
                        // A 2xx reply whose body is empty or whitespace, e.g. 200 with "  ",
                        // becomes `empty_response` carrying code 200 instead of reaching the
                        // decoder.
                        SeldaroLogger.e(TAG, "$method: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                    } else {
                        try {
                            val decoded = decoder.decodeFromString<E>(text)
                            SeldaroLogger.d(TAG, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown before the generic `Exception` catch so a
                            // cancelled coroutine is not reported as a decode error.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                            // The HTTP code is kept on the decode error, so a 2xx response that
                            // fails to decode is distinguishable from a transport failure.
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // This catch must stay first; otherwise the `Throwable` branch would turn cancellation
            // into an `ApiError.Network` result.
            throw e
        } catch (e: ResponseException) {
            // Ktor throws `ResponseException` for non-2xx statuses only when response validation
            // is enabled on the client; otherwise the status branch above handles them.
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            // When the exception has no message, a fixed text is used, so the error message is
            // never null.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            // The `IOException` branch is checked after the timeout branch, so a timeout is
            // reported as `ApiError.Timeout`, not as a network error.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            // Any remaining throwable, including errors raised while building the request, is
            // reported with the same `network_error` code as I/O failures.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        /**
         * Every log line and envelope unwrap in this class is tagged with this name.
         */
        private const val TAG = "ShiftNetwork"

        /** Returns the DI-owned shared `ShiftNetwork`. */
        fun shared(): ShiftNetwork = KoinPlatform.getKoin().get()
    }
}
