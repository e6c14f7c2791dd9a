package com.seldaro.commerce.feature.cart.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.cart.network.CartTotalResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.UserBusinessStoreRequest
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import org.koin.mp.KoinPlatform
import java.util.concurrent.CancellationException

class CartNetwork : ICartNetwork
{
    val json = AppJson.json

    companion object {
        /**
         * Resolves from Koin on every call; a definition must be registered before first use.
         */
        fun shared(): com.seldaro.commerce.feature.cart.network.CartNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Posts the user, business and store identifiers to the cart total endpoint and
     * decodes the response, mapping failures to [ApiError].
     */
    suspend fun getCartTotalAsync(userId: String, businessId: String, storeId: String): Result<CartTotalResponse> {
        val tag = "CartNetwork"
        val op = "getCartTotal"
        // One fresh key per call, created before the request, so a resent copy of this request is
        // identifiable server-side.
        val idempotencyKey = IdempotencyKey.fresh()
        // Every catch below rethrows CancellationException before the broader handlers, so
        // coroutine cancellation propagates instead of becoming a failed Result.
        return try {
            val client = getSeldaroClient()
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/cart/", "total")
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(UserBusinessStoreRequest(userId = userId, businessId = businessId, storeId = storeId),
                )
            }
            val status = response.status.value
            // The body is read, capped, before the status check so error responses can be mapped
            // from their body too; a read failure returns immediately.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with a blank body counts as a server error, not a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // Decoding has its own try so a malformed 2xx body reports decode_error with the real
            // status instead of falling through to network_error.
            try {
                val decoded = json.decodeFromString<CartTotalResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (ce: CancellationException) { throw ce }
            catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (ce: CancellationException) { throw ce }
        catch (te: HttpRequestTimeoutException) {
            // Caught explicitly so timeouts are reported as timeouts rather than
            // as generic network errors.
            SeldaroLogger.e(tag, "$op timed out: ${te.message}", te)
            Result.failure(ApiError.Timeout(cause = te, message = te.message ?: "Request timed out"))
        } catch (io: java.io.IOException) {
            // Socket-level I/O failures.
            SeldaroLogger.e(tag, "$op I/O error: ${io.message}", io)
            Result.failure(ApiError.Network("network_error", io.message ?: "Network I/O error", io))
        } catch (re: ResponseException) { Result.failure(apiErrorForResponseException(re, tag, op)) }
        catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
