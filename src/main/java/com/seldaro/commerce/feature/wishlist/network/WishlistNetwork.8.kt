package com.seldaro.commerce.feature.wishlist.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.wishlist.network.AddWishlistItemRequest
import com.seldaro.core.feature.wishlist.network.WishlistResponse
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
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class WishlistNetwork : IWishlistNetwork {
    private val json: Json = AppJson.json

    companion object {
        fun shared(): WishlistNetwork = SeldaroKoin.get<WishlistNetwork>()
    }

    /**
     * Never throws except on coroutine cancellation; every other outcome comes back as a Result,
     * with failures as ApiError.
     */
    override suspend fun addItemAsync(request: AddWishlistItemRequest): Result<WishlistResponse> {
        // Generated once per call so that a retried request carries the same key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WishlistNetwork"
        val op = "addItem"
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/wishlist/", "ADD_ITEM")
            val call_response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
                val httpStatusCode = call_response.status.value
                // The body is read before the status check so an error response's body can feed
                // apiErrorForErrorBody; a failed read returns at once.
                val raw = readCappedResponseBody(call_response, tag, op).getOrElse { return Result.failure(it) }
                if (!call_response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error ($httpStatusCode)")
                    return Result.failure(apiErrorForErrorBody(httpStatusCode, raw))
                }
                // A 2xx with a blank body is reported as a server error rather than left to fail
                // decoding.
                if (raw.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpStatusCode))
                }
                try {
                    val parsed = json.decodeFromString<WishlistResponse>(raw)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(parsed)
                } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpStatusCode))
                }
        } catch (e: CancellationException) { throw e } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

}
