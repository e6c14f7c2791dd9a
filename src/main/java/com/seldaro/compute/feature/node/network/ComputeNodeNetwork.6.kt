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
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Network client for compute node actions.
 */
class ComputeNodeNetwork : BaseNetwork(), IComputeNodeNetwork {

    companion object {
        fun shared(): ComputeNodeNetwork =
            SeldaroKoin.get<ComputeNodeNetwork>()
    }

    /**
     * Issue a `POST /api/compute/nodes/drain` request with a JSON body and
     * a freshly minted `Idempotency-Key` header, then map the reply or any
     * failure to a [Result].
     */
    suspend fun drainNodeAsync(
        request: NodeActionRequest
    ): Result<NodeActionResponse> {
        val tag = "ComputeNodeNetwork"
        val op = "drainNode"
        val decoder = getDecoder()

        // One key is minted per call, so each call to this method sends a new key and a repeated
        // drain is not marked as the same request.
        val idempotencyKey = IdempotencyKey.fresh()

        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compute",
                "/nodes/drain"
            )

            val statement: HttpStatement = client.preparePost {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Assigned only after the body is fully read; the checks below never see a partial
            // response.
            val callSucceeded: Boolean
            val payloadString: String
            val statusCode: Int
            try {
                val response = statement.execute()
                statusCode = response.status.value
                // The body is read before the status is checked, so a failed or over-cap read
                // returns its own failure even for an error status.
                val payload = readCappedResponseBody(response, tag, op)
                    .getOrElse { return Result.failure(it) }
                callSucceeded = response.status.isSuccess()
                payloadString = payload
            } catch (e: ResponseException) {
                return Result.failure(apiErrorForResponseException(e, tag, op))
            }

            // For a non-2xx reply, the status and body text go to apiErrorForErrorBody to build
            // the failure.
            if (!callSucceeded) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                val error = apiErrorForErrorBody(statusCode, payloadString)
                return Result.failure(error)
            }

            // A 2xx with a blank body fails as empty_response and keeps the status code, instead
            // of failing later as decode_error.
            if (payloadString.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        errorCode = "empty_response",
                        message = "Server returned empty response",
                        statusCode = statusCode,
                    )
                )
            }

            try {
                val parsed = decoder.decodeFromString(NodeActionResponse.serializer(), payloadString)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(parsed)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${exception.message}", exception)
                Result.failure(
                    ApiError.Server(
                        errorCode = "decode_error",
                        message = "Response could not be decoded: ${exception.message}",
                        statusCode = statusCode,
                    )
                )
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: ResponseException) {
            Result.failure(apiErrorForResponseException(exception, tag, op))
        } catch (exception: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${exception.message}", exception)
            Result.failure(
                ApiError.Timeout(
                    message = exception.message ?: "Request timed out",
                    cause = exception,
                )
            )
        } catch (exception: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${exception.message}", exception)
            Result.failure(
                ApiError.Network(
                    errorCode = "network_error",
                    message = exception.message ?: "Network I/O error",
                    cause = exception,
                )
            )
        } catch (exception: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${exception.message}", exception)
            Result.failure(
                ApiError.Network(
                    errorCode = "network_error",
                    message = exception.message ?: "Network request failed",
                    cause = exception,
                )
            )
        }
    }
}
