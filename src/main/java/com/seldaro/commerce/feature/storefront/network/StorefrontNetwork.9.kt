package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.storefront.model.FeaturedContent
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import java.io.IOException
import java.util.concurrent.CancellationException

class StorefrontNetwork : IStorefrontNetwork {
    companion object { fun shared(): StorefrontNetwork = SeldaroKoin.get() }

    private val json: Json = AppJson.json

    suspend fun getFeaturedAsync(): Result<FeaturedContent> {
        val tag = "StorefrontNetwork"
        val fn = "getFeatured"
        val envelope = try {
            val response = seldaroClient.get(url("featured"))
            val code = response.status.value
            val bodyResult = response.readCappedResponseBody(tag, fn)
            // A failed body read returns its own error before the status check. The body is read
            // first so a non-2xx response can still be mapped from its content.
            val body = bodyResult.getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            // A 2xx response with an empty or whitespace-only body counts as a server error and
            // keeps the HTTP status.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpStatus = code))
            }
            try {
                json.decodeFromString<StorefrontEnvelope<StorefrontFeaturedWire>>(body).also {
                    SeldaroLogger.d(tag, "$fn: success")
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the broad Exception catch below does not swallow
                // coroutine cancellation.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpStatus = code))
            }
        } catch (e: CancellationException) {
            // Rethrown before the Throwable catch-all, which would otherwise turn cancellation
            // into a Network failure.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(e.apiErrorForResponseException(tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
        // An ERROR envelope or a null payload fails with the exception raised by error(), not an
        // ApiError.
        return runCatching { envelope.requireSuccessPayload().toModel() }
    }

    // Unwraps the envelope payload, failing on an ERROR status or a missing payload.
    private fun <T> StorefrontEnvelope<T>.requireSuccessPayload(): T {
        // Only the exact status "ERROR" fails here. Any other status passes when a payload is
        // present.
        if (status == "ERROR") error(message ?: "storefront request failed")
        return payload ?: error(message ?: "storefront response has no payload")
    }

}
