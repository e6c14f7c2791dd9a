package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.SendPasswordResetOtpRequest
import com.seldaro.core.feature.auth.network.SendPasswordResetOtpResponse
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

class AuthNetwork : BaseNetwork() {

    companion object {
        /**
         * Get the shared instance of AuthNetwork.
         */
        fun shared(): AuthNetwork {
            return SeldaroKoin.get()
        }
    }

    // ============================================================================
    // MARK: - Password Reset OTP
    // ============================================================================

    /**
     * Send a password reset OTP.
     *
     * @param request The password reset OTP request.
     * @return A result containing the decoded response on success, or an
     *   [ApiError] describing the failure.
     */
    suspend fun sendPasswordResetOtpAsync(
        request: SendPasswordResetOtpRequest
    ): Result<SendPasswordResetOtpResponse> {
        val tag = "AuthNetwork"
        val op = "passwordReset.send"
        // One key per call, made before the request; a caller retrying by calling again sends a
        // new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = getDecoder()
        try {
            val client = getSeldaroClient()
            val url = SeldaroConfig.shared().getRestApiEndPointFor("api/v1/auth/password-reset/send")
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            // Read before the status check so error responses also have their body for
            // apiErrorForErrorBody; a failed or capped read is returned unchanged.
            val body = response.readCappedResponseBody(tag, op).getOrElse {
                return Result.failure(it)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error (${status})")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            // A blank 2xx body is reported as an empty_response failure instead of being handed to
            // the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(type = "empty_response", message = "Server returned empty response", statusCode = status)
                )
            }

            return try {
                val decoded = json.decodeFromString<SendPasswordResetOtpResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The status is kept on decode_error so callers can see that the server itself
                // succeeded.
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        type = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        statusCode = status
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(type = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(type = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }

}
