package com.seldaro.commerce.feature.marketplace.network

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
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

class MarketplaceNetwork : IMarketplaceNetwork {
    private val json: Json = AppJson.json

    companion object {
        fun shared(): MarketplaceNetwork = KoinPlatform.getKoin().get()
    }

    // Fetches the cart; every failure is mapped to an ApiError result instead of being thrown.
    suspend fun getCartAsync(): Result<CartSummary> {
        val tag = "MarketplaceNetwork"
        val op = "getCart"
        var status = 0
        return try {
            val response =
                seldaroClient.get(url("cart"))
            status = response.status.value
            val body =
                response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            // Non-2xx responses are turned into an ApiError from their body, so the caller gets
            // the server's error rather than a decode failure.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status = status, body = body))
            }
            // A blank 2xx body gets its own "empty_response" code instead of falling through to
            // "decode_error".
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        status = status,
                        errorCode = "empty_response",
                        message = "Server returned empty response",
                    ),
                )
            }
            // The inner try keeps decode failures tagged as Server errors with the real status,
            // not as network errors.
            try {
                val decoded = json.decodeFromString<CartSummary>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        status = status,
                        errorCode = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                    ),
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(errorCode = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(errorCode = "network_error", message = e.message ?: "Network request failed", cause = e),
            )
        }
    }

}
