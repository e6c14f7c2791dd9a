package com.seldaro.commerce.feature.marketplace.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.marketplace.model.CartSummary
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import java.io.IOException

class MarketplaceNetwork : IMarketplaceNetwork {

    companion object {
        /** Shared Koin-backed network instance. */
        fun shared(): MarketplaceNetwork = SeldaroKoin.get<MarketplaceNetwork>()
    }

    private val json = AppJson.json

    // ── Cart ──────────────────────────────────────────────────────────────────

    override suspend fun removeFromCartAsync(productId: String): Result<CartSummary> = try {
        val response = seldaroClient.delete(url("cart/remove", productId))
        val status = response.status.value
        // Body is read with a size cap; a failed read is returned to the caller as is.
        val body = response.readCappedResponseBody("MarketplaceNetwork", "removeFromCart")
            .getOrElse { capErr -> return Result.failure(capErr) }
        // The status is checked only after the body is read, because the error path passes the
        // body text to the error mapping.
        if (!response.status.isSuccess()) {
            // Map the error body so the server's code/message reach the caller.
            SeldaroLogger.e("MarketplaceNetwork", "removeFromCart: HTTP error ($status)")
            return Result.failure(status.apiErrorForErrorBody(body))
        }
        // A 2xx reply with a blank body is treated as a failure, not as an empty cart summary.
        if (body.isBlank()) {
            SeldaroLogger.e("MarketplaceNetwork", "removeFromCart: blank response body")
            return Result.failure(
                ApiError.Server("empty_response", "Server returned empty response", status),
            )
        }
        try {
            val result: CartSummary = json.decodeFromString(body)
            SeldaroLogger.d("MarketplaceNetwork", "removeFromCart: success")
            Result.success(result)
        } catch (e: CancellationException) {
            // Rethrown before the generic Exception catch, otherwise a cancellation during
            // decoding would be reported as a decode_error failure.
            throw e
        } catch (e: Exception) {
            SeldaroLogger.e("MarketplaceNetwork", "removeFromCart: 2xx body failed to decode: ${e.message}", e)
            Result.failure(
                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
            )
        }
    } catch (e: CancellationException) {
        // Preserve structured-coroutine cancellation.
        throw e
    } catch (e: ResponseException) {
        Result.failure(e.apiErrorForResponseException("MarketplaceNetwork", "removeFromCart"))
    } catch (e: HttpRequestTimeoutException) {
        SeldaroLogger.e("MarketplaceNetwork", "removeFromCart timed out: ${e.message}", e)
        Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
    } catch (e: IOException) {
        SeldaroLogger.e("MarketplaceNetwork", "removeFromCart I/O error: ${e.message}", e)
        Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
        SeldaroLogger.e("MarketplaceNetwork", "removeFromCart failed: ${e.message}", e)
        Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }

    /**
     * The response body is never read. Any 2xx counts as success, so this never returns
     * Result.success(false).
     */
    override suspend fun clearCartAsync(): Result<Boolean> = try {
        val response = seldaroClient.delete(url("cart/clear"))
        if (response.status.isSuccess()) {
            Result.success(true)
        } else {
            SeldaroLogger.e("MarketplaceNetwork", "clearCart: HTTP ${response.status.value}")
            Result.failure(
                ApiError.Server(
                    "clear_cart_failed",
                    "Clear cart failed (HTTP ${response.status.value})",
                    response.status.value,
                ),
            )
        }
    } catch (e: CancellationException) {
        // Preserve structured-coroutine cancellation.
        throw e
    } catch (e: Throwable) {
        SeldaroLogger.e("MarketplaceNetwork", "clearCart failed: ${e.message}", e)
        // Unlike removeFromCartAsync, non-cancellation exceptions here are returned as they are,
        // without being wrapped in ApiError.
        Result.failure(e)
    }
}
