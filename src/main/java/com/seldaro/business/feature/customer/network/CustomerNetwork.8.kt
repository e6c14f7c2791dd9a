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
         * Needs Koin to be started with a CustomerNetwork binding, or this call throws.
         */
        fun shared(): CustomerNetwork = KoinPlatform.getKoin().get()
    }

  

   // ─── Customer / Fetch ─────────────────────────────────────────────────────

    override suspend fun fetchPaginatedAsync(
        request: FetchCustomerRequest?,
    ): Result<FetchCustomerResponse> {
        val tag = "CustomerNetwork"
        val operation = "fetchPaginated"

        // One idempotency key per call, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder

        return try {
            // 1. Get REST endpoint URL
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/customer/",
                "RETRIEVE_CUSTOMER",
            )

            // 2. Perform POST
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value

            // 3. Read the (size-capped) response body
            val body = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }

            // Status is checked before the blank-body check, so an empty error response still
            // fails with its HTTP status rather than "empty_response".
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }

            // 4. Decode response and return success
            try {
                val decoded = json.decodeFromString<FetchCustomerResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Cancellation during decoding is rethrown so that the generic Exception catch
                // does not report it as a decode error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown rather than turned into a failure result. This
            // catch must stay ahead of the Throwable catch, which would otherwise swallow it.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            // Any other throwable, including Errors, becomes a Network failure, so callers always
            // get a Result.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }

   
}
