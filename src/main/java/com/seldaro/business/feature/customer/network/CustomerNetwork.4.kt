package com.seldaro.business.feature.customer.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.customer.network.FindCustomerRequest
import com.seldaro.core.feature.customer.network.FindCustomerResponse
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class CustomerNetwork : ICustomerNetwork, BaseNetwork() {

    companion object {
        fun shared(): CustomerNetwork = SeldaroKoin.get()
    }

    /*-----------------------------------------------------------------------
     * Suspend Functions
     ----------------------------------------------------------------------*/

    override suspend fun findCustomerByMobileAsync(
        request: FindCustomerRequest?
    ): Result<FindCustomerResponse> {
        // One key per call, so each call of this method is sent as a separate request.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "CustomerNetwork"
        val operation = "findCustomerByMobile"
        // Reads the decoder once, so decoding in this call uses that one instance.
        val decoder = decoder
        try {
            val endPoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/customer/", "FIND_CUSTOMER_BY_MOBILE")
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // Body read is size-limited; a failed read is returned as is
            val body = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }

            // Checked only after the body is read, so the error body can be passed to
            // apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx reply with an empty or whitespace-only body fails here with its status, not as
            // a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            return try {
                val decoded = decoder.decodeFromString(FindCustomerResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        status
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }

}
