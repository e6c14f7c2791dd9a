package com.seldaro.commerce.feature.cart.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.customer.network.FindCustomerRequest
import com.seldaro.core.feature.customer.network.FindCustomerResponse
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
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class CartNetwork : ICartNetwork {

    private val json: Json = AppJson.json

    companion object {
        fun shared(): CartNetwork = SeldaroKoin.get()
    }

    // Posts the lookup request and maps the HTTP outcome and transport errors into a Result.
    override suspend fun findInvoiceAsync(request: FindCustomerRequest): Result<FindCustomerResponse> {
        // One key per call, so repeated calls reach the server as distinct requests.
        val key = IdempotencyKey.fresh()
        val tag = "CartNetwork"
        val op = "findInvoice"
        return try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/customer/",
                "FIND_CUSTOMER_BY_MOBILE"
            )
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val statusCode = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // payload. A failed read returns at once.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // A 2xx with an empty or whitespace-only body is reported as a server error carrying
            // the status code, not handed to the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        statusCode
                    )
                )
            }
            try {
                val decoded = json.decodeFromString<FindCustomerResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A malformed 2xx payload is treated as a server fault, keeping the original
                // status code.
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network I/O error",
                    e
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network request failed",
                    e
                )
            )
        }
    }

}
