package com.seldaro.business.feature.customer.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.customer.network.FetchCustomerRequest
import com.seldaro.core.feature.customer.network.FetchCustomerResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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

import org.koin.mp.KoinPlatform

class CustomerNetwork : BaseNetwork(), ICustomerNetwork {

    companion object {
        fun shared(): CustomerNetwork = KoinPlatform.getKoin().get<CustomerNetwork>()
    }

    override suspend fun retrieveCustomerAsync(request: FetchCustomerRequest): Result<FetchCustomerResponse> {
        val tag = "CustomerNetwork"
        val operation = "retrieveCustomer"
        // A new key is made on every call, so the same key is never reused across calls to this
        // method.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = getDecoder()

        return try {
            val client = getSeldaroClient()

            val restApiEndPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/customer/",
                "RETRIEVE_CUSTOMER"
            )

            val response = client.post(restApiEndPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val code = response.status.value
            // The body is read before the status check so that error responses can be mapped from
            // their body; a failed read returns that failure as is.
            val body = response.readCappedResponseBody(tag, operation).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            // A 2xx status with no content becomes a server error carrying the status code rather
            // than a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        code,
                    ),
                )
            }

            try {
                val parsed = decoder.decodeFromString(
                    FetchCustomerResponse.serializer(),
                    body,
                )
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${t.message}", t)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${t.message}",
                        code,
                    ),
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: ResponseException) {
            // A non-2xx response rethrown by the client pipeline.
            Result.failure(apiErrorForResponseException(t, tag, operation))
        } catch (t: HttpRequestTimeoutException) {
            val msg = t.message ?: "Request timed out"
            SeldaroLogger.e(tag, "$operation timed out: ${t.message}", t)
            Result.failure(ApiError.Timeout(message = msg, cause = t))
        } catch (t: IOException) {
            val msg = t.message ?: "Network I/O error"
            SeldaroLogger.e(tag, "$operation I/O error: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", msg, t))
        } catch (t: Throwable) {
            val msg = t.message ?: "Network request failed"
            SeldaroLogger.e(tag, "$operation failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", msg, t))
        }
    }

}
