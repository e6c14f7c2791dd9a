package com.seldaro.commerce.feature.digital.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.digital.network.DigitalDeliveryListResponse
import com.seldaro.core.feature.digital.network.RetrieveAllDigitalDeliveriesRequest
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
import io.ktor.http.contentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

public class DigitalProductCommerceNetwork internal constructor() : IDigitalProductCommerceNetwork {

    private val json: Json = AppJson.json

    public companion object {
        /** Resolve from the running Seldaro Koin application. */
        public fun shared(): DigitalProductCommerceNetwork = SeldaroKoin.get()
    }

    /**
     * Errors are returned as Result.failure carrying an ApiError. Only cancellation is thrown.
     */
    override suspend fun retrieveAllDeliveriesAsync(
        request: RetrieveAllDigitalDeliveriesRequest,
    ): Result<DigitalDeliveryListResponse> {
        // A new key is made for each call and sent as Idempotency-Key, so two calls never share
        // one.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = this.json
        val tag = "DigitalProductCommerceNetwork"
        val operation = "retrieveAllDeliveries"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/digital", "/delivery/retrieve_all")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // Body is read with a size cap; a failed read is returned as is.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            // The body is read before the status check so that a non-2xx error body reaches
            // apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx response with a blank body is reported as empty_response rather than as a
            // decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // Decoding has its own try so that a bad 2xx body becomes a Server decode_error with
            // the status. Without it, the error would fall through to the Network catch-all below.
            try {
                val decoded = json.decodeFromString<DigitalDeliveryListResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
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
            // Ktor's timeout exception is an IOException, so this catch must stay ahead of the
            // IOException one, or timeouts would be reported as Network errors instead of Timeout.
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

}
