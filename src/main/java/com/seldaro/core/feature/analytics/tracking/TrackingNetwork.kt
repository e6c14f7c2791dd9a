/*
 * Posts a batch of analytics events as JSON to the configured REST endpoint and turns the outcome
 * into a Result of TrackingResponse or an ApiError. sendBatchAsync does all the work in a fixed
 * order: empty-batch shortcut, POST, capped body read, status check, blank check, decode,
 * exception mapping by type, and finally the success-flag check. The two deprecated entry points
 * call it and reduce any failure to null. send runs it on a class-owned coroutine scope, and
 * sendAsync suspends the caller instead. shared() resolves an instance from Koin.
 */
package com.seldaro.core.feature.analytics.tracking

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Ships analytics event batches to the tracking endpoint.
 */
public class TrackingNetwork(
    private val client: HttpClient = seldaroClient,
) : BaseNetwork() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later sends, and the
     * handler logs anything thrown out of a launched coroutine, such as an onResult exception.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            CoroutineExceptionHandler { _, throwable -> SeldaroLogger.e(TAG, "send callback threw", throwable) },
    )

    /**
     * Fire-and-forget send. The callback receives null on any delivery failure.
     */
    @Deprecated("Collapses every failure to null; use sendBatchAsync, which returns a typed ApiError")
    public fun send(batch: TrackingBatch, onResult: (TrackingResponse?) -> Unit = {}) {
        // onResult is invoked on a Dispatchers.Default thread, not on the caller's thread, and
        // gets null for every failure.
        scope.launch { onResult(sendBatchAsync(batch).getOrNull()) }
    }

    /**
     * Awaitable variant of [send]; returns null on any failure.
     */
    @Deprecated(
        "Collapses every failure to null; use sendBatchAsync, which returns a typed ApiError",
        ReplaceWith("sendBatchAsync(batch).getOrNull()"),
    )
    public suspend fun sendAsync(batch: TrackingBatch): TrackingResponse? =
        sendBatchAsync(batch).getOrNull()

    /**
     * Sends the batch and returns a typed result. A 2xx envelope with `success=false`
     * becomes an ApiError instead of a null.
     *
     * An empty batch makes no request and reports success.
     */
    public suspend fun sendBatchAsync(batch: TrackingBatch): Result<TrackingResponse> {
        if (batch.events.isEmpty()) {
            // Nothing queued: no request is made and success is reported.
            return Result.success(TrackingResponse(success = true, 0))
        }
        val json = decoder
        val operation = "send"
        // run lets the checks below exit early with return@run as the try's value, while thrown
        // exceptions still reach the outer catches.
        val result: Result<TrackingResponse> = try {
            run {
                val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/analytics/", PATH_SEND)
                val response = client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    setBody(batch)
                }
                // The status is captured first so it can be attached to every error built below.
                val status = response.status.value
                // The body is read before the status check, so error responses also pass through
                // the size cap, and a failed read is returned unchanged.
                val body = readCappedResponseBody(response, TAG, operation)
                    .getOrElse { return@run Result.failure(it) }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                    // A non-2xx status is mapped from the status and its body, for example a 400
                    // with a JSON error body.
                    return@run Result.failure(apiErrorForErrorBody(status, body))
                }
                // A 2xx with no usable body, such as 204 or only whitespace, becomes an
                // empty_response error carrying that status.
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$operation: blank response body")
                    return@run Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status),
                    )
                }
                try {
                    val decoded = json.decodeFromString(TrackingResponse.serializer(), body)
                    SeldaroLogger.d(TAG, "$operation: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                    )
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
        // The lambdas mark success=false as status "ERROR" and pass the message only when it is
        // not blank, so a decoded envelope with success=false ends as a failure. An empty batch
        // returns before reaching this check.
        return result.failOnErrorEnvelope(
            tag = TAG,
            method = "send",
            status = { if (it.success) null else "ERROR" },
            message = { it.message.takeIf(String::isNotBlank) },
        )
    }

    public companion object {
        private const val TAG = "TrackingNetwork"
        /**
         * Passed to getRestApiEndPointFor together with "/api/analytics/" to build the send URL.
         */
        const val PATH_SEND = "events"
        /**
         * Each call performs a Koin lookup, so whether callers share one instance depends on how
         * TrackingNetwork is registered.
         */
        public fun shared(): TrackingNetwork = SeldaroKoin.get<TrackingNetwork>()
    }
}
