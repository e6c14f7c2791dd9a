package com.seldaro.commerce.feature.marketplace.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.marketplace.model.MarketplaceOrder
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

class MarketplaceNetwork : IMarketplaceNetwork {
    private val json: Json = AppJson.json

    companion object {
        private const val TAG = "MarketplaceNetwork"

        /** Resolves the shared instance from the root Koin scope. */
        fun shared(): MarketplaceNetwork = KoinPlatform.getKoin().get()
    }

    /** Fetches the marketplace orders, mapping every failure to an [ApiError] result. */
    override suspend fun getOrdersAsync(): Result<List<MarketplaceOrder>> {
        val operation = "getOrders"
        return try {
            val response: HttpResponse = seldaroClient.get(url("orders"))
            val status = response.status.value
            // A failed body read returns from getOrdersAsync at once, skipping the status check.
            // The body is read for every status so error responses can be mapped from it.
            val body = response.readCappedResponseBody(TAG, operation).getOrElse { return Result.failure(it) }
            if (response.status.isSuccess()) {
                // A blank 2xx body gets its own "empty_response" code instead of reaching the
                // decoder as a decode_error.
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            statusCode = status,
                        ),
                    )
                } else {
                    try {
                        val list = json.decodeFromString(ListSerializer(MarketplaceOrder.serializer()), body)
                        SeldaroLogger.d(TAG, "$operation: success")
                        Result.success(list)
                    } catch (e: CancellationException) {
                        // Cancellation must propagate to the caller instead of becoming a
                        // decode_error result.
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                statusCode = status,
                            ),
                        )
                    }
                }
            } else {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                Result.failure(apiErrorForErrorBody(status, body))
            }
        } catch (e: CancellationException) {
            // Must stay first so the Throwable catch below never turns coroutine cancellation into
            // a failure result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error"))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network request failed"))
        }
    }
}
