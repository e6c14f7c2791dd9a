/*
 * Lists compute executions either by job or by node by POSTing the request as JSON to the matching
 * endpoint and decoding a ListExecutionsResponse from the reply. Each endpoint has two entry
 * points: a callback form that reports every kind of failure as null, and a Result form that sorts
 * failures into ApiError kinds. Every call builds its URL from SeldaroConfig, sends a key from
 * IdempotencyKey.fresh() in the Idempotency-Key header, and goes through seldaroClient. In all
 * four methods a CancellationException is rethrown rather than reported, so coroutine cancellation
 * still propagates.
 */
package com.seldaro.compute.feature.execution.network

import com.seldaro.compute.feature.execution.model.ListExecutionsByJobRequest
import com.seldaro.compute.feature.execution.model.ListExecutionsByNodeRequest
import com.seldaro.compute.feature.execution.model.ListExecutionsResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import org.koin.mp.KoinPlatform

/**
 * Read-only listing of executions by job or by node.
 */
class ComputeExecutionNetwork : BaseNetwork(), IComputeExecutionNetwork {

    companion object {
        /**
         * Log tag shared by every message this class writes through SeldaroLogger.
         */
        private const val TAG = "ComputeExecutionNetwork"

        /**
         * Hands back whatever instance the Koin graph holds for this type, so whether callers
         * share one object depends on how it is registered there.
         */
        fun shared(): ComputeExecutionNetwork = with(SeldaroKoin) { KoinPlatform.getKoin().get() }
    }

    /**
     * Callback form. A non-2xx status, a blank body, any thrown error and a JSON null all reach
     * onResult as null, so the caller cannot tell these cases apart.
     */
    override suspend fun listByJob(request: ListExecutionsByJobRequest, onResult: (ListExecutionsResponse?) -> Unit) {
        val fullUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/executions/by-job")
        var decoded: ListExecutionsResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.request(fullUrl) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The whole body is read before the status is checked and, unlike the Result form,
            // without a size cap.
            val rawBody = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "listByJob: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (rawBody.isBlank()) {
                onResult(null)
                return
            }
            // Decoding to a nullable type means a body of literally null yields null here instead
            // of throwing.
            decoded = decoder.decodeFromString<ListExecutionsResponse?>(rawBody)
        } catch (e: CancellationException) {
            // Without this rethrow, the Throwable catch below would turn cancellation into an
            // ordinary null result.
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "listByJob failed: ${t.message}", t)
            onResult(null)
            return
        }
        // This call sits outside the try, so an exception thrown by onResult here reaches the
        // caller instead of triggering a second onResult(null).
        onResult(decoded)
    }

    /**
     * Same flow as listByJob, but it targets the by-node path and logs under listByNode.
     */
    override suspend fun listByNode(request: ListExecutionsByNodeRequest, onResult: (ListExecutionsResponse?) -> Unit) {
        val fullUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/executions/by-node")
        var decoded: ListExecutionsResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.request(fullUrl) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val rawBody = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "listByNode: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (rawBody.isBlank()) {
                onResult(null)
                return
            }
            decoded = decoder.decodeFromString<ListExecutionsResponse?>(rawBody)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "listByNode failed: ${t.message}", t)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Result form. Success carries the decoded response. Failures become ApiError values: the
     * mapped error body for a non-2xx status, Server for an empty or undecodable 2xx body,
     * Timeout, Network for I/O and other errors, or whatever the capped body read or
     * apiErrorForResponseException returns.
     */
    suspend fun listByJobAsync(request: ListExecutionsByJobRequest?): Result<ListExecutionsResponse> {
        val operation = "listByJob"
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = decoder
        try {
            val response: HttpResponse = seldaroClient.request(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/executions/by-job")
            ) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status is captured up front so that both the error-body mapping and the Server
            // errors below can carry it.
            val statusCode = response.status.value
            // Body read is size-limited; a failure here is returned as-is
            val rawBody = readCappedResponseBody(response, TAG, operation).getOrElse { return Result.failure(it) }
            // The status is checked only after the body is read, so apiErrorForErrorBody receives
            // the server's error payload; for example, a 404 with a JSON error body becomes
            // whatever that function builds from 404 and that text.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, rawBody))
            }
            if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                // A 2xx reply with no content, such as a 204, fails with code empty_response and
                // status 204 instead of attempting to decode.
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                // The non-nullable target type means a body of null fails decoding and is reported
                // as decode_error instead of succeeding.
                val decoded = decoder.decodeFromString<ListExecutionsResponse>(rawBody)
                SeldaroLogger.d(TAG, "$operation: success")
                return Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // This handles cases where the client itself throws for an HTTP response rather than
            // returning it; status and body are then derived by apiErrorForResponseException.
            return Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Mirrors listByJobAsync step for step with the by-node path and operation name, so any change
     * to the error mapping should be made in both.
     */
    suspend fun listByNodeAsync(request: ListExecutionsByNodeRequest?): Result<ListExecutionsResponse> {
        val operation = "listByNode"
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = decoder
        try {
            val response: HttpResponse = seldaroClient.request(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/executions/by-node")
            ) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // Body read is size-limited; a failure here is returned as-is
            val rawBody = readCappedResponseBody(response, TAG, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($statusCode)")
                // The same status-after-body order as in listByJobAsync applies here, so error
                // payloads reach apiErrorForErrorBody.
                return Result.failure(apiErrorForErrorBody(statusCode, rawBody))
            }
            if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                // As above, a null body fails decoding here and is returned as a Server
                // decode_error carrying the status code.
                val decoded = decoder.decodeFromString<ListExecutionsResponse>(rawBody)
                SeldaroLogger.d(TAG, "$operation: success")
                return Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            // This catch is placed ahead of the IOException catch for the same reason as in
            // listByJobAsync.
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            // Falls back to network_error with the exception message, or a fixed text when the
            // message is null.
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
