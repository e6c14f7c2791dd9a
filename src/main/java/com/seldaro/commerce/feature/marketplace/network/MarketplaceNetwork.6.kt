package com.seldaro.commerce.feature.marketplace.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.marketplace.model.CartSummary
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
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
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Wraps the cart endpoint and reports every failure as a Result holding an ApiError. Only
 * coroutine cancellation is thrown.
 */
class MarketplaceNetwork : IMarketplaceNetwork {

    private val json: Json = AppJson.json

    companion object {
        /**
         * Shared instance resolved from the Koin root scope.
         */
        fun shared(): MarketplaceNetwork = KoinPlatform.getKoin()
            .scopeRegistry.rootScope.get<MarketplaceNetwork>()
    }

    suspend fun addToCartAsync(request: AddToCartRequest): Result<CartSummary> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "MarketplaceNetwork"
        val op = "addToCart"
        try {
            val response = seldaroClient.post(url("cart/add")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(AddToCartRequest.serializer(), request))
            }
            val status = response.status.value
            // A failed body read is passed on as the call's failure.
            val responseBody = response.readCappedResponseBody(tag, op)
                .getOrElse { return Result.failure(it) }

            // The body is read before the status check so that an error response's body can be
            // mapped into the ApiError.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(
                    apiErrorForErrorBody(status, responseBody)
                )
            }

            // A blank 2xx body is a failure, not an empty cart.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        kind = "empty_response",
                        message = "Server returned empty response",
                        statusCode = status,
                    )
                )
            }

            val cart = try {
                json.decodeFromString(CartSummary.serializer(), responseBody)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (t: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${t.message}", t)
                return Result.failure(
                    ApiError.Server(
                        kind = "decode_error",
                        message = "Response could not be decoded: ${t.message}",
                        statusCode = status,
                    )
                )
            }

            SeldaroLogger.d(tag, "$op: success")
            return Result.success(cart)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (error: ResponseException) {
            return Result.failure(error.apiErrorForResponseException(tag, op))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${timeout.message}", timeout)
            return Result.failure(
                ApiError.Timeout(
                    message = timeout.message ?: "Request timed out",
                    cause = timeout,
                )
            )
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${io.message}", io)
            return Result.failure(
                ApiError.Network(
                    kind = "network_error",
                    message = io.message ?: "Network I/O error",
                    cause = io,
                )
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network(
                    kind = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                )
            )
        }
    }
}
