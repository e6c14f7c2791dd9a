package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.purchaseorder.network.DeletePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.DeletePurchaseOrderResponse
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

/**
 * Network access for purchase orders. The delete call posts to the
 * purchase-order endpoint and maps every failure to a Result.
 */
class PurchaseOrderNetwork : BaseNetwork(), IPurchaseOrderNetwork {

    companion object {
        fun shared(): PurchaseOrderNetwork {
            return SeldaroKoin.get<PurchaseOrderNetwork>()
        }
    }

    override suspend fun deleteAsync(request: DeletePurchaseOrderRequest): Result<DeletePurchaseOrderResponse> {
        // A new key is made on every call, so calling deleteAsync again is a separate request to
        // the server, not a repeat of an earlier one.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val errorTag = "PurchaseOrderNetwork"
        val errorOperation = "delete"
        try {
            val response = seldaroClient.post {
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "delete"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read with a size cap; a failure while reading is returned as is.
            val body = readCappedResponseBody(response, errorTag, errorOperation).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(errorTag, "$errorOperation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with a blank body is a failure that keeps the HTTP status.
            if (body.isBlank()) {
                SeldaroLogger.e(errorTag, "$errorOperation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<DeletePurchaseOrderResponse>(body)
                SeldaroLogger.d(errorTag, "$errorOperation: success")
                return Result.success(decoded)
            } catch (e: CancellationException) {
                // Rethrown here too, because the inner Exception catch would otherwise wrap
                // cancellation as a decode error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(errorTag, "$errorOperation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the broader catches so the coroutine still cancels
            // rather than returning a failure Result.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, errorTag, errorOperation))
        } catch (e: HttpRequestTimeoutException) {
            // HttpRequestTimeoutException is a Ktor IOException, so its catch must stay ahead of
            // the IOException catch or timeouts would be reported as network errors.
            SeldaroLogger.e(errorTag, "$errorOperation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(errorTag, "$errorOperation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Any other throwable becomes a network error, so this method never throws except on
            // cancellation.
            SeldaroLogger.e(errorTag, "$errorOperation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

}
