package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.purchaseorder.network.ReceivePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.ReceivePurchaseOrderResponse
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

class PurchaseOrderNetwork : BaseNetwork(), IPurchaseOrderNetwork {
    companion object {
        fun shared(): PurchaseOrderNetwork = KoinPlatform.getKoin().get<PurchaseOrderNetwork>()
    }

    private val tag = "PurchaseOrderNetwork"

    override suspend fun receiveAsync(request: ReceivePurchaseOrderRequest?): Result<ReceivePurchaseOrderResponse> {
        val operation = "receive"
        // One key is sent with this single post; each new call to receiveAsync generates a
        // different key.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", operation)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body; a failed read returns first, whatever the status.
            val bodyResult = response.readCappedResponseBody(tag, operation)
            val text = bodyResult.getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            // A 2xx with no content is still a failure, carrying the real status code.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            val decoded = try {
                decoder.decodeFromString<ReceivePurchaseOrderResponse>(text)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
            SeldaroLogger.d(tag, "$operation: success")
            Result.success(decoded)
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
