package com.seldaro.commerce.feature.digital.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.digital.network.DigitalProductResponse
import com.seldaro.core.feature.digital.network.UpdateDigitalProductRequest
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class DigitalProductCommerceNetwork : IDigitalProductCommerceNetwork {

    companion object {
        /**
         * Resolved from the global Koin container.
         */
        fun shared(): DigitalProductCommerceNetwork = KoinPlatform.getKoin().get()
    }

    val json = AppJson.json

    // REST -------------------------------------------------------------------------------------
    override suspend fun updateAsync(request: UpdateDigitalProductRequest): Result<DigitalProductResponse> {
        // One key per call.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "DigitalProductCommerceNetwork"
        val op = "update"
        // Stays 0 unless a response arrives.
        var status = 0
        return try {
            val client = getSeldaroClient()
            val path = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/digital", "/update")
            val response: HttpResponse = client.post(path) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Taken before the body read so every later failure result carries the HTTP status.
            status = response.status.value

            // Capped read before any decoding; a failed read is returned as is.
            val raw = response.readCappedResponseBody(tag, op)
                .onFailure { return Result.failure(it) }.getOrThrow()

            // Checked after reading the body so the error body can be mapped into the ApiError.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }
            // 2xx with a blank body is reported as a failure naming the cause rather than as a decode error.
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", msg = "Server returned empty response", status = status))
            }
            try {
                Result.success(json.decodeFromString<DigitalProductResponse>(raw))
                    .also { SeldaroLogger.d(tag, "$op: success") }
            } catch (e: CancellationException) {
                throw e  // never swallow coroutine cancellation
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", msg = "Response could not be decoded: ${e.message}", status = status))
            }
        } catch (e: CancellationException) {
            // Must stay ahead of the Throwable catch; otherwise cancellation during the request or
            // body read would be turned into a network failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(msg = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", msg = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", msg = e.message ?: "Network request failed", cause = e))
        }
    }
}
