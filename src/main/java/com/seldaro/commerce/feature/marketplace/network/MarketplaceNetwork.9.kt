package com.seldaro.commerce.feature.marketplace.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.marketplace.model.CheckoutRequest
import com.seldaro.core.feature.marketplace.model.MarketplaceOrder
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
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

public class MarketplaceNetwork : IMarketplaceNetwork {

    private val json: Json = AppJson.json

    public companion object {
        public fun shared(): MarketplaceNetwork = KoinPlatform.getKoin().get<MarketplaceNetwork>()
    }

    public suspend fun checkoutAsync(request: CheckoutRequest): Result<MarketplaceOrder> {
        // The key is made once per call, so every call to checkoutAsync is sent as a separate
        // checkout.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = this.json
        val tag = "MarketplaceNetwork"
        val op = "checkout"
        return try {
            val response = seldaroClient.post(url("checkout")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(this@MarketplaceNetwork.json.encodeToString(CheckoutRequest.serializer(), request))
            }
            val code = response.status.value
            // The body is read before the status check so error responses can pass their text to
            // apiErrorForErrorBody. A failed read is returned as is.
            val text = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, text))
            }
            // A 2xx with an empty or whitespace-only body, such as a 204, is a failure and never a
            // success.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", code)
                )
            }
            // A 2xx body that cannot be decoded is reported as a server error.
            try {
                val order = json.decodeFromString<MarketplaceOrder>(text)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(order)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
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
