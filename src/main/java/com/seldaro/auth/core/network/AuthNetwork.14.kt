package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.ToggleTwoFactorRequest
import com.seldaro.core.feature.auth.network.ToggleTwoFactorResponse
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

class AuthNetwork: BaseNetwork() {
    companion object {
        // Resolved from the Koin root scope.
        fun shared(): AuthNetwork = SeldaroKoin.get()
    }

    /**
     * Returns every failure as an ApiError inside Result; only coroutine cancellation escapes as
     * an exception.
     */
    suspend fun toggleTwoFactorAsync(request: ToggleTwoFactorRequest): Result<ToggleTwoFactorResponse> {
        val tag = "AuthNetwork"
        val op = "twoFactor.toggle"
        // One key for the whole call.
        val key = IdempotencyKey.fresh()
        val json = decoder
        return try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("api/v1/auth/2fa/toggle")
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // payload; a failed capped read is returned as is.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with no content, such as 204, is reported as a server error carrying that
            // status.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }
            try {
                val parsed: ToggleTwoFactorResponse = json.decodeFromString(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Same reason here: otherwise the Throwable catch would turn cancellation into a
            // network failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
