package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.purchaseorder.network.CreatePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.CreatePurchaseOrderResponse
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

class PurchaseOrderNetwork: BaseNetwork(), IPurchaseOrderNetwork {

    companion object {
        /**
         * Resolves the instance registered in SeldaroKoin.
         */
        fun shared(): PurchaseOrderNetwork = SeldaroKoin.get<PurchaseOrderNetwork>()
    }

    // Posts a purchase order and turns the response or any failure into a Result.
    override suspend fun createAsync(request: CreatePurchaseOrderRequest): Result<CreatePurchaseOrderResponse> {
        // Per-call idempotency key.
        val idempotencyKey = IdempotencyKey.fresh()

        // Resolve the decoder once per call; it is used consistently in the decode path.
        val decoder = getDecoder()

        val tag = "PurchaseOrderNetwork"
        val operation = "create"

        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "create")
            ) {
                contentType(ContentType.Application.Json)
                // The key is made once per createAsync call, so a new call never reuses an earlier
                // key.
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            // A failed capped read ends the call with that read's own failure. The body is read
            // before the status check so error responses can be turned into an ApiError.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx response with an empty or whitespace-only body counts as a server failure and
            // is not decoded.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }

            try {
                val decoded = decoder.decodeFromString<CreatePurchaseOrderResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine actually stops. Without this, the
                // generic Exception catch below would report it as a decode_error.
                throw error
            } catch (error: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${error.message}", error)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${error.message}", status)
                )
            }
        } catch (error: CancellationException) {
            // This must stay the first catch. The Throwable catch below would otherwise swallow
            // coroutine cancellation.
            throw error
        } catch (error: ResponseException) {
            Result.failure(
                apiErrorForResponseException(
                    error,
                    tag,
                    operation,
                )
            )
        } catch (error: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${error.message}", error)
            Result.failure(ApiError.Timeout(message = error.message ?: "Request timed out", cause = error))
        } catch (error: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${error.message}", error)
            Result.failure(ApiError.Network("network_error", error.message ?: "Network I/O error", error))
        } catch (error: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${error.message}", error)
            Result.failure(ApiError.Network("network_error", error.message ?: "Network request failed", error))
        }
    }
}
