package com.seldaro.compute.feature.host.network

import com.seldaro.compute.feature.host.model.CreateListingRequest
import com.seldaro.compute.feature.host.model.CreateListingResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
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
import org.koin.mp.KoinPlatform

class ComputeMarketplaceNetwork : BaseNetwork(), IComputeMarketplaceNetwork {

    /**
     * Koin must be started with this class registered before shared() is called, or the lookup
     * throws.
     */
    companion object {

        /** Resolves the shared instance from the Koin root scope. */
        fun shared(): ComputeMarketplaceNetwork =
            KoinPlatform.getKoin().get<ComputeMarketplaceNetwork>()
    }

    /** POST /api/compute/marketplace/listings/create */
    override suspend fun createListingAsync(request: CreateListingRequest): Result<CreateListingResponse> {
        val tag = "ComputeMarketplaceNetwork"
        val log = "createListing"
        // One key per call, made before the try; calling this method again after a failure sends a
        // new key, so the two attempts are not deduplicated.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder

        return try {
            val client = getSeldaroClient()
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/marketplace/listings/create")

            val response: HttpResponse = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The body is read before the status is checked so that non-2xx bodies can be mapped
            // by apiErrorForErrorBody.
            val status = response.status.value
            // The body is read with a size cap; a failed read is returned as is.
            val body = readCappedResponseBody(response, tag, log).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$log: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body becomes a server error that keeps the status, instead of reaching
            // the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$log: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<CreateListingResponse>(body)
                SeldaroLogger.d(tag, "$log: success")
                Result.success(decoded)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                SeldaroLogger.e(tag, "$log: 2xx body failed to decode: ${error.message}", error)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${error.message}", status)
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ResponseException) {
            Result.failure(apiErrorForResponseException(error, tag, log))
        } catch (error: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$log timed out: ${error.message}", error)
            Result.failure(ApiError.Timeout(message = error.message ?: "Request timed out", cause = error))
        } catch (error: IOException) {
            SeldaroLogger.e(tag, "$log I/O error: ${error.message}", error)
            Result.failure(ApiError.Network("network_error", error.message ?: "Network I/O error", error))
        } catch (error: Throwable) {
            SeldaroLogger.e(tag, "$log failed: ${error.message}", error)
            Result.failure(ApiError.Network("network_error", error.message ?: "Network request failed", error))
        }
    }

}
