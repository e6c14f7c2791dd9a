package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.preorder.network.CreatePreOrderRequest
import com.seldaro.core.feature.preorder.network.PreOrderResponse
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
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

class PreOrderNetwork : BaseNetwork(), IPreOrderNetwork {

    companion object {
        fun shared(): PreOrderNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Sends the pre-order creation request, reads and decodes the response,
     * and maps every failure to an ApiError inside a Result.
     */
    override suspend fun createPreOrderAsync(request: CreatePreOrderRequest): Result<PreOrderResponse> {
        // One key per invocation, so every call to this method sends a fresh Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val logTag = "PreOrderNetwork"
        val operation = "createPreOrder"

        try {
            val client = seldaroClient

            val path = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/create")
            val httpResponse = client.post(path) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = httpResponse.status.value
            // The body is read before the status check so error responses can still be mapped from
            // their body. A read failure is returned as it is.
            val responseBody = readCappedResponseBody(httpResponse, logTag, operation).getOrElse { return Result.failure(it) }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseBody))
            }

            // A 2xx with a blank body becomes an "empty_response" server error, because decoding
            // it would fail.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(logTag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }

            return try {
                val decoded = json.decodeFromString<PreOrderResponse>(responseBody)
                SeldaroLogger.d(logTag, "$operation: success")
                Result.success(decoded)
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${ex.message}", ex)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${ex.message}", status))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ResponseException) {
            return Result.failure(apiErrorForResponseException(error, logTag, operation))
        } catch (error: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$operation timed out: ${error.message}", error)
            return Result.failure(ApiError.Timeout(message = error.message ?: "Request timed out", cause = error))
        } catch (error: IOException) {
            SeldaroLogger.e(logTag, "$operation I/O error: ${error.message}", error)
            return Result.failure(ApiError.Network("network_error", error.message ?: "Network I/O error", error))
        } catch (error: Throwable) {
            SeldaroLogger.e(logTag, "$operation failed: ${error.message}", error)
            return Result.failure(ApiError.Network("network_error", error.message ?: "Network request failed", error))
        }
    }
}
