package com.seldaro.commerce.feature.cart.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.customer.network.FetchCustomerRequest
import com.seldaro.core.feature.customer.network.FetchCustomerResponse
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class CartNetwork : ICartNetwork {

    private val json: Json = AppJson.json

    override suspend fun retrieveCustomerAsync(request: FetchCustomerRequest): Result<FetchCustomerResponse> {
        // One key is generated per call, before the request is built, so it is fixed for this
        // request.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = this.json
        val tag = "CartNetwork"
        val op = "retrieveCustomer"
        return try {
            val client = getSeldaroClient()
            val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/customer/", "RETRIEVE_CUSTOMER")

            val response: HttpResponse = client.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body; a failed read returns that failure immediately.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // A 2xx with a blank body becomes a server error instead of being passed to the
            // decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode),
                )
            }
            try {
                val decoded = json.decodeFromString(FetchCustomerResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode),
                )
            }
        } catch (e: CancellationException) {
            throw e // never swallow cancellation
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        /**
         * Each call resolves the instance from Koin, so its lifetime follows the Koin
         * registration.
         */
        fun shared(): CartNetwork = KoinPlatform.getKoin().get()
    }
}
