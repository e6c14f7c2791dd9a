package com.seldaro.business.feature.customer.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.customer.network.UpdateCustomerRequest
import com.seldaro.core.feature.customer.network.UpdateCustomerResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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

import org.koin.mp.KoinPlatform

class CustomerNetwork : BaseNetwork(), ICustomerNetwork {

    companion object {
        /**
         * Resolved from Koin on each call, so CustomerNetwork must be registered there first.
         */
        fun shared(): CustomerNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun updateCustomerAsync(
        request: UpdateCustomerRequest,
    ): Result<UpdateCustomerResponse> {
        val tag = "CustomerNetwork"
        val method = "updateCustomer"
        // Sent with the request so the server can drop duplicate submissions.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post {
                this.method = HttpMethod.Post
                url(
                    SeldaroConfig.shared().getRestApiEndPointFor(
                        "/api/customer/",
                        "UPDATE_CUSTOMER",
                    ),
                )
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // The body is read before the status check so that non-2xx responses can still hand
            // their error body to apiErrorForErrorBody. A failed read returns its own error at
            // once.
            val bodyText = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, bodyText))
            }
            // A blank 2xx body fails here as "empty_response" and is not passed to the decoder.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode),
                )
            }
            try {
                val result = decoder.decodeFromString<UpdateCustomerResponse>(bodyText)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

}
