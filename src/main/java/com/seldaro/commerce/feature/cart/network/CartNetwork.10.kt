package com.seldaro.commerce.feature.cart.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.customer.network.UpdateCustomerRequest
import com.seldaro.core.feature.customer.network.UpdateCustomerResponse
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
import org.koin.mp.KoinPlatform

class CartNetwork : ICartNetwork {

    val json: Json = AppJson.json

    /**
     * Sends the customer update over REST and maps the outcome, including
     * HTTP, decoding and transport failures, to a Result.
     */
    suspend fun updateCustomerAsync(
        request: UpdateCustomerRequest,
    ): Result<UpdateCustomerResponse> {
        // One key per call, generated outside the try, so every exit path belongs to that single
        // key; separate calls never share a key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = this.json
        val tag = "CartNetwork"
        val fn = "updateCustomer"
        return try {
            val client = getSeldaroClient()
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/customer/", "UPDATE_CUSTOMER"
            )
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // content. A failed read returns early from the whole function, skipping the status
            // and decode branches.
            val rawBody = response.readCappedResponseBody(tag, fn).getOrElse { transportError ->
                return Result.failure(transportError)
            }
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$fn: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, rawBody))
                }
                // A blank 2xx body is reported as a server error instead of being passed to the
                // decoder.
                rawBody.isBlank() -> {
                    SeldaroLogger.e(tag, "$fn: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
                }
                else -> try {
                    val decoded = json.decodeFromString<UpdateCustomerResponse>(rawBody)
                    SeldaroLogger.d(tag, "$fn: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        /**
         * Resolved from Koin on every call, so Koin must already be started.
         */
        fun shared(): CartNetwork = KoinPlatform.getKoin().get()
    }
}
