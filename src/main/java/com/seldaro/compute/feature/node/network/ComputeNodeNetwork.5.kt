package com.seldaro.compute.feature.node.network

import com.seldaro.compute.feature.node.model.ListComputeNodesRequest
import com.seldaro.compute.feature.node.model.ListComputeNodesResponse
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
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

/**
 * Network layer for ComputeNode operations.
 *
 * Implements the actual HTTP calls via Ktor. Uses the shared `BaseNetwork`
 * helpers for response reading and error mapping.
 */
class ComputeNodeNetwork : BaseNetwork(), IComputeNodeNetwork {

    companion object {
        /** Returns the shared ComputeNodeNetwork instance. */
        fun shared() = KoinPlatform.getKoin().scopeRegistry.rootScope.get<ComputeNodeNetwork>()
    }

    override suspend fun listNodesAsync(request: ListComputeNodesRequest?): Result<ListComputeNodesResponse> {
        // A new key is made on every call, so two calls never share one.
        val idempotencyKey: String = IdempotencyKey.fresh()
        val decoder = getDecoder()

        return try {
            val response = seldaroClient.post {
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/list"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            val bodyResult = readCappedResponseBody(response, "ComputeNodeNetwork", "listNodes")
            // A failed body read returns straight out of listNodesAsync, so the status check below
            // is skipped and the read error is passed on unchanged.
            val responseText = bodyResult.getOrElse { error ->
                return Result.failure(error)
            }

            // The body is read before the status check so that a non-2xx response can be turned
            // into an ApiError from its error body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeNodeNetwork", "listNodes: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, responseText))
            }

            // A blank 2xx body is reported as empty_response rather than left to fail decoding.
            if (responseText.isBlank()) {
                SeldaroLogger.e("ComputeNodeNetwork", "listNodes: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", statusCode = statusCode))
            }
            return try {
                val decoded = decoder.decodeFromString(ListComputeNodesResponse.serializer(), responseText)
                SeldaroLogger.d("ComputeNodeNetwork", "listNodes: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("ComputeNodeNetwork", "listNodes: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", statusCode = statusCode))
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is never turned into Result.failure; it must stay
            // ahead of the Throwable catch.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "ComputeNodeNetwork", "listNodes"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("ComputeNodeNetwork", "listNodes timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(reason = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("ComputeNodeNetwork", "listNodes I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", reason = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e("ComputeNodeNetwork", "listNodes failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", reason = e.message ?: "Network request failed", cause = e))
        }
    }
}
