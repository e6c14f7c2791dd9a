package com.seldaro.commerce.feature.cart.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.cart.event.CartEvent
import com.seldaro.core.feature.invoice.network.CreateCustomerInvoiceRequest
import com.seldaro.core.feature.invoice.network.CreateCustomerInvoiceResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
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
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromString
import org.koin.mp.KoinPlatform

/**
 * Every failure comes back as a Result.failure carrying an ApiError, and only cancellation is
 * rethrown to the caller.
 */
class CartNetwork : ICartNetwork {

    private val json: Json = AppJson.json

    companion object {
        /**
         * Resolves the instance from Koin, so CartNetwork must be registered there before this is
         * called.
         */
        fun shared(): CartNetwork {
            return KoinPlatform.getKoin().get<CartNetwork>()
        }
    }

    override suspend fun createCustomerInvoiceAsync(
        request: CreateCustomerInvoiceRequest
    ): Result<CreateCustomerInvoiceResponse> {
        // Fresh key per call, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val featureName = "CartNetwork"
        val funcName = "createCustomerInvoice"
        try {
            val client = getSeldaroClient()
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/invoice/", CartEvent.generateCustomerInvoice.value)
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody<CreateCustomerInvoiceRequest>(request)
            }

            val statusCode = response.status.value
            // The body is read before the status check so non-2xx responses can be mapped from it.
            // A failed capped read is returned unchanged.
            val rawBody = readCappedResponseBody(response, featureName, funcName).getOrElse {
                return Result.failure(it)
            }
            return if (response.status.isSuccess()) {
                // A blank 2xx body gets its own empty_response code instead of being reported as a
                // decode_error.
                if (rawBody.isBlank()) {
                    SeldaroLogger.e(featureName, "$funcName: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            serverMessage = "Server returned empty response",
                            httpStatus = statusCode
                        )
                    )
                } else {
                    try {
                        val decoded = json.decodeFromString<CreateCustomerInvoiceResponse>(rawBody)
                        SeldaroLogger.d(featureName, "$funcName: success")
                        Result.success(decoded)
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (t: Exception) {
                        SeldaroLogger.e(featureName, "$funcName: 2xx body failed to decode: ${t.message}", t)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                serverMessage = "Response could not be decoded: ${t.message}",
                                httpStatus = statusCode
                            )
                        )
                    }
                }
            } else {
                // Map non-2xx responses into ApiError.
                SeldaroLogger.e(featureName, "$funcName: HTTP error ($statusCode)")
                Result.failure<CreateCustomerInvoiceResponse>(apiErrorForErrorBody(statusCode, rawBody))
            }
        } catch (ce: CancellationException) {
            throw ce   // never swallow cancellation
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, featureName, funcName))
        } catch (e: HttpRequestTimeoutException) {
            val msg = "$funcName timed out: ${e.message}"
            SeldaroLogger.e(featureName, msg, e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(featureName, "$funcName I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Anything else is reported as a Network failure.
            SeldaroLogger.e(featureName, "$funcName failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

}
