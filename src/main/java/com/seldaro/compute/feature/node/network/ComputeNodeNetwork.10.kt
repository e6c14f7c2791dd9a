package com.seldaro.compute.feature.node.network

import com.seldaro.compute.feature.node.model.RotateNodeKeyRequest
import com.seldaro.compute.feature.node.model.RotateNodeKeyResponse
import com.seldaro.core.constant.SeldaroConfig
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
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class ComputeNodeNetwork : BaseNetwork(), IComputeNodeNetwork {

    companion object {
        private const val TAG = "ComputeNodeNetwork"

        /**
         * Resolves from the global Koin container, so Koin must be started with ComputeNodeNetwork
         * registered.
         */
        fun shared(): ComputeNodeNetwork =
            KoinPlatform.getKoin().get<ComputeNodeNetwork>()
    }

    /**
     * POST /api/compute/nodes/rotate-key.
     *   2xx               → decoded [RotateNodeKeyResponse]
     *   non-2xx           → [ApiError] mapped from the error body
     *   ResponseException → [ApiError] mapped from the exception
     *   timeout / I/O     → [ApiError.Timeout] / [ApiError.Network]
     */
    override suspend fun rotateKeyAsync(
        request: RotateNodeKeyRequest,
    ): Result<RotateNodeKeyResponse> {
        val op = "rotateKey"
        // Fresh idempotency key per attempt.
        val idempotencyKey = IdempotencyKey.fresh()
        // Resolved outside the try, so a failure here reaches the caller as a thrown exception
        // rather than a Result.
        val decoder = getDecoder()
        return try {
            val destinationUrl =
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/rotate-key")
            val requestBuilder = HttpRequestBuilder().apply {
                this.method = HttpMethod.Post
                this.url(destinationUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            requestBuilder.method = HttpMethod.Post
            val statement = HttpStatement(requestBuilder, seldaroClient)
            val httpResponse: HttpResponse = statement.execute()
            val httpStatusCode = httpResponse.status.value
            // The body is read before the status check so a non-2xx error body is available for
            // mapping; a failed capped read returns immediately.
            val contentString = httpResponse.readCappedResponseBody(TAG, op).getOrElse { return Result.failure(it) }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($httpStatusCode)")
                return Result.failure(apiErrorForErrorBody(httpStatusCode, contentString))
            }
            // A 2xx with a blank body is reported as empty_response instead of being passed to the
            // decoder.
            if (contentString.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpStatusCode)
                )
            }
            // Decode failures on a 2xx are server errors carrying the HTTP status, not network
            // errors.
            try {
                val deserializedBody =
                    decoder.decodeFromString<RotateNodeKeyResponse>(contentString)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(deserializedBody)
            } catch (cause: CancellationException) {
                // Kept above the generic Exception catch so cancellation during decoding is never
                // turned into a decode_error.
                throw cause
            } catch (deserializationError: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${deserializationError.message}", deserializationError)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${deserializationError.message}",
                        httpStatusCode,
                    )
                )
            }
        } catch (cancelled: CancellationException) {
            // Rethrown ahead of the catch-all Throwable branch so coroutine cancellation
            // propagates instead of being reported as ApiError.Network.
            throw cancelled
        } catch (failure: ResponseException) {
            Result.failure(failure.apiErrorForResponseException(TAG, op))
        } catch (failure: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${failure.message}", failure)
            Result.failure(ApiError.Timeout(cause = failure, message = failure.message ?: "Request timed out"))
        } catch (failure: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${failure.message}", failure)
            Result.failure(ApiError.Network("network_error", failure.message ?: "Network I/O error", failure))
        } catch (failure: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${failure.message}", failure)
            Result.failure(ApiError.Network("network_error", failure.message ?: "Network request failed", failure))
        }
    }
}
