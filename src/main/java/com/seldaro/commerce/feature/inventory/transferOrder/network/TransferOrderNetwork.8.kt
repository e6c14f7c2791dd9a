package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.transferOrder.network.RetrieveTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderDetailResponse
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

class TransferOrderNetwork : BaseNetwork(), ITransferOrderNetwork {

    companion object {
        fun shared(): TransferOrderNetwork = SeldaroKoin.get()

    }

    /* --- Retrieve ------------------------------------------------------- */

    // Posts the transfer-order request and maps the response, or any failure, to a Result.
    override suspend fun retrieveAsync(request: RetrieveTransferOrderRequest?): Result<TransferOrderDetailResponse> {
        // Created once per call, so each call sends its own key.
        val idem = IdempotencyKey.fresh()
        val source = "TransferOrderNetwork"
        val op = "retrieve"
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", "get")
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)

            }
            val status = response.status.value
            // Read before the status check so non-2xx replies can be mapped from their error body;
            // a failed read returns that failure unchanged.
            val body = readCappedResponseBody(response, source, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(source, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with a blank body counts as a failure rather than being passed to the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(source, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = decoder.decodeFromString(TransferOrderDetailResponse.Companion.serializer(), body)
                Result.success(decoded).also { SeldaroLogger.d(source, "$op: success") }

            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being turned into a
                // decode error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(source, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) { throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, source, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(source, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(source, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(source, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

}
