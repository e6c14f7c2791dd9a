package com.seldaro.commerce.feature.digital.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.digital.network.CreateDigitalProductRequest
import com.seldaro.core.feature.digital.network.DigitalProductResponse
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
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class DigitalProductCommerceNetwork : IDigitalProductCommerceNetwork {

    private val json = AppJson.json

    companion object {
        /** Resolves the shared network instance bound in [SeldaroKoin]. */
        fun shared(): DigitalProductCommerceNetwork = SeldaroKoin.getKoin().get()
        private const val TAG = "DigitalProductCommerceNetwork"
    }

    /** POST /api/digital/create — create a digital product with an auto-generated Idempotency-Key. */
    override suspend fun createAsync(request: CreateDigitalProductRequest): Result<DigitalProductResponse> {
        // The key is made once per call, so every retry inside this request sends the same key,
        // while a second createAsync call sends a new one.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val op = "create"
        return try {
            val client = getSeldaroClient()
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/digital", "/create")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // Body is read with a size cap; a failed read is returned as-is.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            // Reading the body before checking the status lets apiErrorForErrorBody use the
            // server's error payload.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body is reported as "empty_response" instead of being passed to the
            // decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // Decoding has its own try, so a malformed 2xx body becomes a Server "decode_error"
            // with the status, not a Network error from the outer catch.
            try {
                val decoded = json.decodeFromString<DigitalProductResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

}
