package com.seldaro.compute.feature.host.network

import com.seldaro.compute.feature.host.model.RentListingRequest
import com.seldaro.compute.feature.host.model.RentListingResponse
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
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

internal class ComputeMarketplaceNetwork : BaseNetwork(), IComputeMarketplaceNetwork {

    companion object {
        fun shared(): ComputeMarketplaceNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * POST /api/compute/marketplace/listings/rent.
     *
     * A fresh [IdempotencyKey] is minted for each call and sent as the `Idempotency-Key` header.
     * Network, timeout and HTTP failures are mapped to [ApiError] values wrapped in a failed [Result].
     */
    suspend fun rentListingAsync(request: RentListingRequest): Result<RentListingResponse> {
        // One key per call, sent with the request.
        val idempotencyKey = IdempotencyKey.fresh()
        val className = "ComputeMarketplaceNetwork"
        val methodName = "rentListing"
        val decoder = decoder
        return try {
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/marketplace/listings/rent"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body; a read failure returns immediately.
            val body = readCappedResponseBody(response, className, methodName).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(className, "$methodName: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body is reported as "empty_response" with the status, not as a decode
            // error.
            if (body.isBlank()) {
                SeldaroLogger.e(className, "$methodName: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = decoder.decodeFromString<RentListingResponse>(body)
                SeldaroLogger.d(className, "$methodName: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being reported as a
                // decode failure; this catch must stay above the general Exception catch.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(className, "$methodName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            // Cancellation must escape rather than become a failed Result; keep this ahead of the
            // Throwable catch, which would otherwise swallow it.
            throw e
        } catch (e: ResponseException) {
            // Non-2xx statuses usually return through the status check above; this covers clients
            // configured to throw on them.
            Result.failure(apiErrorForResponseException(e, className, methodName))
        } catch (e: HttpRequestTimeoutException) {
            // Placed before the IOException branch so timeouts map to Timeout rather than Network.
            SeldaroLogger.e(className, "$methodName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(className, "$methodName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Anything else is reported as a Network error, so callers always get an ApiError.
            SeldaroLogger.e(className, "$methodName failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
