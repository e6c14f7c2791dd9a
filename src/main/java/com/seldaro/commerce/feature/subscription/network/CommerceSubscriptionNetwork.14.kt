package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.subscription.network.InvoiceResponse
import com.seldaro.core.feature.subscription.network.RetrieveInvoicesRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient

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

class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    private val json = AppJson.json

    /**
     * POST /api/subscription-invoice/
     */
    suspend fun retrieveInvoicesAsync(request: RetrieveInvoicesRequest): Result<InvoiceResponse> {
        val tag = "CommerceSubscriptionNetwork"
        val functionName = "retrieveInvoices"
        // One key per call, made before the try so the header carries it; a caller retrying by
        // calling again sends a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription-invoice/", "RETRIEVE")
            val response = getSeldaroClient().post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, functionName)
            // The body is read before the status check so an error body can be mapped too; a
            // failed read is returned as is.
            val body = bodyResult.getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$functionName: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // A blank 2xx body gets its own error instead of falling through to a decode failure.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$functionName: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                val rsp = json.decodeFromString<InvoiceResponse>(body)
                SeldaroLogger.d(tag, "$functionName: success")
                Result.success(rsp)
            } catch (e: CancellationException) {
                throw e // never absorb cancellation
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$functionName: 2xx body failed to decode: ${e.message}", e)
                // The 2xx status code is kept on the error so callers can tell this from a
                // transport failure.
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (e: CancellationException) {
            // Must come before the Throwable catch, or coroutine cancellation would be turned into
            // a Network failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, functionName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$functionName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$functionName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$functionName failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        /**
         * Resolved from Koin on each call.
         */
        fun shared(): CommerceSubscriptionNetwork = SeldaroKoin.get<CommerceSubscriptionNetwork>()
    }
}
