package com.seldaro.compute.feature.node.network

import com.seldaro.compute.feature.node.model.NodeActionRequest
import com.seldaro.compute.feature.node.model.NodeActionResponse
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
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class ComputeNodeNetwork :
    BaseNetwork(),
    IComputeNodeNetwork {

    companion object {
        /**
         * Resolve the shared `ComputeNodeNetwork` from Koin.
         */
        fun shared(): ComputeNodeNetwork = SeldaroKoin.get()
    }

    /**
     * POST [request] to the resume endpoint and decode the uniform
     * [NodeActionResponse] envelope. Failures are returned as
     * `Result.failure` carrying an [ApiError].
     */
    suspend fun resumeNodeAsync(request: NodeActionRequest): Result<NodeActionResponse> {
        // The key is created outside the try, so a failure here reaches the caller as an exception
        // rather than as Result.failure. Each call gets its own key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeNodeNetwork"
        val op = "resumeNode"
        val json = decoder
        return try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/resume")
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                // Idempotency-Key is sent on the header only, never serialized into the body.
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status is captured once and reused in every failure built below.
            val status = response.status.value
            // A body that could not be read is propagated unchanged.
            val raw = readCappedResponseBody(response, tag, op)
                .getOrElse { return Result.failure(it) }
            // The body is read before the status check so that error responses can be classified
            // from their body.
            if (!response.status.isSuccess()) {
                // Map the HTTP status and the (capped) error body to an ApiError subtype.
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }
            // A blank 2xx body is a server failure and keeps the real status code.
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }
            // Decoding has its own try so that a malformed 2xx body becomes decode_error and does
            // not fall through to the outer catch-all as network_error.
            try {
                val decoded = json.decodeFromString(NodeActionResponse.serializer(), raw)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                // Decode failure on a 2xx body: a server-contract error, not a client one.
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Non-2xx raised by the client: classify it into the precise ApiError subtype.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Transport-level I/O failure (connect refused, DNS, reset).
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }
}
