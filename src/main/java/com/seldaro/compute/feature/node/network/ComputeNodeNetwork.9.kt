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
import kotlinx.serialization.json.Json

class ComputeNodeNetwork : BaseNetwork(), IComputeNodeNetwork {

    // Posts a delete request for a node and maps every failure to an ApiError result.
    override suspend fun deleteNodeAsync(request: NodeActionRequest): Result<NodeActionResponse> {
        // One key per call, created before the try so it stays fixed for this request; a new call
        // to deleteNodeAsync sends a new key.
        val idempotencyKey: String = IdempotencyKey.fresh()
        val json: Json = decoder
        return try {
            val client: HttpClient = seldaroClient
            val endpoint: String = SeldaroConfig.shared()
                .getRestApiEndPointFor(NODE_BASE_PATH, DELETE_NODE_PATH)

            val response: HttpResponse = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode: Int = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body. A read failure returns straight out of the function, skipping the catch blocks
            // below.
            val responseBody: String = response.readCappedResponseBody(
                NODE_SERVICE_NAME,
                DELETE_NODE_OPERATION
            ).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(NODE_SERVICE_NAME, "$DELETE_NODE_OPERATION: HTTP error ($statusCode)")
                return Result.failure(
                    apiErrorForErrorBody(
                        statusCode,
                        responseBody
                    )
                )
            }

            // A blank 2xx body gets its own empty_response error rather than a decode error.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(NODE_SERVICE_NAME, "$DELETE_NODE_OPERATION: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = statusCode
                    )
                )
            }

            // A separate try so a 2xx body that fails to decode becomes decode_error with the real
            // status code, not network_error.
            try {
                Result.success(
                    json.decodeFromString<NodeActionResponse>(responseBody)
                        .also { SeldaroLogger.d(NODE_SERVICE_NAME, "$DELETE_NODE_OPERATION: success") }
                )
            } catch (cancellation: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of becoming a failure
                // result; it must stay ahead of the generic catch.
                throw cancellation
            } catch (decodingException: Exception) {
                SeldaroLogger.e(
                    NODE_SERVICE_NAME,
                    "$DELETE_NODE_OPERATION: 2xx body failed to decode: ${decodingException.message}",
                    decodingException
                )
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decodingException.message}",
                        statusCode = statusCode
                    )
                )
            }
        } catch (cancellation: CancellationException) {
            // Same rule as the inner catch: cancellation must not be swallowed by the Throwable
            // catch below.
            throw cancellation
        } catch (responseError: ResponseException) {
            Result.failure(
                apiErrorForResponseException(
                    responseError,
                    NODE_SERVICE_NAME,
                    DELETE_NODE_OPERATION
                )
            )
        } catch (timeoutError: HttpRequestTimeoutException) {
            SeldaroLogger.e(
                NODE_SERVICE_NAME,
                "$DELETE_NODE_OPERATION timed out: ${timeoutError.message}",
                timeoutError
            )
            Result.failure(
                ApiError.Timeout(
                    message = timeoutError.message ?: "Request timed out",
                    cause = timeoutError
                )
            )
        } catch (ioError: IOException) {
            SeldaroLogger.e(
                NODE_SERVICE_NAME,
                "$DELETE_NODE_OPERATION I/O error: ${ioError.message}",
                ioError
            )
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = ioError.message ?: "Network I/O error",
                    cause = ioError
                )
            )
        } catch (error: Throwable) {
            SeldaroLogger.e(
                NODE_SERVICE_NAME,
                "$DELETE_NODE_OPERATION failed: ${error.message}",
                error
            )
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = error.message ?: "Network request failed",
                    cause = error
                )
            )
        }
    }

    companion object {
        /**
         * Resolved from Koin on each call.
         */
        fun shared(): ComputeNodeNetwork {
            return SeldaroKoin.get<ComputeNodeNetwork>()
        }

        private const val NODE_BASE_PATH = "/api/compute"
        private const val DELETE_NODE_PATH = "/nodes/delete"
        private const val NODE_SERVICE_NAME = "ComputeNodeNetwork"
        private const val DELETE_NODE_OPERATION = "deleteNode"
    }
}
