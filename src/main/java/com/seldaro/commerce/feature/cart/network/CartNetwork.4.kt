package com.seldaro.commerce.feature.cart.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.cart.network.CartItemIdRequest
import com.seldaro.core.feature.cart.network.CartStatusResponse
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
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

class CartNetwork : ICartNetwork {
    val json = AppJson.json

    companion object {
        /** The SDK's shared [CartNetwork], obtained from Koin. */
        fun shared(): CartNetwork = KoinPlatform.getKoin().get()
    }

    /** Removes a line from the cart server-side (`POST /api/cart/remove`). */
    override suspend fun removeFromCartAsync(cartItemId: String): Result<CartStatusResponse> {
        val tag = "CartNetwork"
        val op = "removeFromCart"
        // One fresh key per call, so calling again to remove the same item sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/cart/", "remove")
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(CartItemIdRequest(cartItemId))
            }
            val statusCode = response.status.value
            // A failed body read is passed through unchanged.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // A 2xx status with an empty or whitespace-only body is treated as a server failure,
            // not success.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            return try {
                val decoded = json.decodeFromString(CartStatusResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A malformed 2xx body is reported as a Server error carrying the HTTP status.
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
