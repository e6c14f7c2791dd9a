package com.seldaro.compute.feature.node.network

import com.seldaro.compute.feature.node.model.NodeActionRequest
import com.seldaro.compute.feature.node.model.NodeActionResponse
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
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class ComputeNodeNetwork : BaseNetwork(), IComputeNodeNetwork {
    companion object {
        private const val TAG = "ComputeNodeNetwork"
        private const val OP  = "pauseNode"

        fun shared(): ComputeNodeNetwork = KoinPlatform.getKoin().get<ComputeNodeNetwork>()
    }

    /** POST /nodes/pause */
    override suspend fun pauseNodeAsync(request: NodeActionRequest?): Result<NodeActionResponse> {
        // The key is made once per call, before any request, so this one POST carries one key and
        // a later call gets a new one.
        val idempotencyKey = IdempotencyKey.fresh()

        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/pause")

            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value

            // The body is read before the status check so that error responses also reach
            // apiErrorForErrorBody; a failed read is returned unchanged.
            val bodyResult = readCappedResponseBody(response, TAG, OP)
            bodyResult.onFailure { return Result.failure(it) }
            val body = bodyResult.getOrThrow()

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$OP: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }

            // A blank 2xx body is reported as empty_response, not as a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$OP: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", statusCode = statusCode)
                )
            }

            // The inner try keeps decode failures reported as Server errors with the real status
            // code, rather than falling through to the outer Network mapping.
            return try {
                val decoded: NodeActionResponse = decoder.decodeFromString(body)
                SeldaroLogger.d(TAG, "$OP: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$OP: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", statusCode = statusCode)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, OP))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$OP timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$OP I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$OP failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }
}
