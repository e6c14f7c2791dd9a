package com.seldaro.commerce.feature.marketplace.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.marketplace.model.MarketplaceOrder
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class MarketplaceNetwork : IMarketplaceNetwork {

    private val json: Json = AppJson.json

    // Fetches a single marketplace order and maps every outcome to a Result.
    override suspend fun getOrderDetailAsync(orderId: String): Result<MarketplaceOrder> {
        val tag = "MarketplaceNetwork"
        val op = "getOrderDetail"
        return try {
            val client = getSeldaroClient()
            val response: HttpResponse =
                client.get(url("orders", orderId))
            val status = response.status.value
            val text =
                readCappedResponseBody(response, tag, op).getOrElse {
                    return Result.failure(it)
                }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }

            // A 2xx with a blank body is a failure, not an empty order. The status is kept on the
            // error.
            return if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = status,
                    ),
                )
            } else {
                try {
                    val order: MarketplaceOrder = json.decodeFromString(text)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(order)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            statusCode = status,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

    companion object {
        /**
         * Needs a MarketplaceNetwork registered in Koin.
         */
        fun shared(): MarketplaceNetwork = KoinPlatform.getKoin().get()
    }
}
