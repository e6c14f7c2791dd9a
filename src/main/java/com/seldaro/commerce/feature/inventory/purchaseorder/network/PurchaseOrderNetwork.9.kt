package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.purchaseorder.network.SendPurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.SendPurchaseOrderResponse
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
import kotlinx.serialization.json.decodeFromString
import org.koin.mp.KoinPlatform

// Sends purchase orders over REST and turns each response, or any failure, into a Result.
class PurchaseOrderNetwork : BaseNetwork(), IPurchaseOrderNetwork {

    companion object {
        fun shared(): PurchaseOrderNetwork {
            // Each call looks the instance up in Koin's root scope.
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get<PurchaseOrderNetwork>()
        }
    }

    override suspend fun sendAsync(request: SendPurchaseOrderRequest): Result<SendPurchaseOrderResponse> {
        // A new key is made on every call, so calling sendAsync again for the same order sends a
        // different Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "PurchaseOrderNetwork"
        val method = "send"
        try {
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "send"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // A failed body read is passed on as it is
            val responseText = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
            // The body is read before the status check so an error response's text can go to
            // apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, responseText))
            }
            // A blank 2xx body becomes an empty_response error that keeps the status code, not a
            // decode exception.
            if (responseText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        statusCode,
                    )
                )
            }
            return try {
                val decoded = json.decodeFromString<SendPurchaseOrderResponse>(responseText)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // This clause sits ahead of the Exception clause so a cancel during decoding is
                // not reported as a decode_error.
                throw e
            } catch (e: Exception) {
                // A 2xx body that fails to parse keeps its status code in the decode_error.
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode,
                    )
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels. This clause must stay ahead
            // of the Throwable clause, which would otherwise turn cancellation into a failed
            // Result.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // This clause stays ahead of the IOException clause so timeouts map to
            // ApiError.Timeout, not Network.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

}
