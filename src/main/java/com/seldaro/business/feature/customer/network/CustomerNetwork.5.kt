package com.seldaro.business.feature.customer.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.customer.network.CreateCustomerRequest
import com.seldaro.core.feature.customer.network.CreateCustomerResponse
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class CustomerNetwork : BaseNetwork(), ICustomerNetwork {

    /**
     * Creates a customer. Each call carries a fresh idempotency key; every
     * failure (HTTP error, blank or undecodable body, timeout, I/O) is mapped
     * to a failed Result instead of being thrown.
     */
    override suspend fun createCustomerAsync(request: CreateCustomerRequest): Result<CreateCustomerResponse> {
        // One key per call, so a caller that invokes this again sends a new key and the server
        // treats it as a separate create.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "CustomerNetwork"
        val operation = "createCustomer"
        val json = decoder
        return try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/customer/", "CREATE_CUSTOMER")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so that error responses can feed
            // apiErrorForErrorBody. A read failure is returned as-is.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body is reported as empty_response with its status, not as a decode
            // error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                val parsed = json.decodeFromString<CreateCustomerResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        /** Obtain the shared instance through the DI graph. */
        fun shared(): CustomerNetwork = KoinPlatform.getKoin().get<CustomerNetwork>()
    }
}
