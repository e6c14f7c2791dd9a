package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.PasswordResetResponse
import com.seldaro.core.feature.auth.network.VerifyPasswordResetOtpRequest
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

/**
 * Auth REST calls. The shown method reports every failure as a Result except coroutine
 * cancellation, which is rethrown.
 */
class AuthNetwork : BaseNetwork() {

    /**
     * **Verifies the OTP delivered to the user during password recovery.**
     *
     * Posts to `api/v1/auth/password-reset/verify`.
     * On success (2xx + decodable body) returns `Result.success(PasswordResetResponse)`.
     * On failure returns `Result.failure(ApiError)`.
     *
     * @param request Password-reset OTP verification payload.
     */
    suspend fun verifyPasswordResetOtpAsync(
        request: VerifyPasswordResetOtpRequest,
    ): Result<PasswordResetResponse> {
        val tag = TAG
        val opTag = "passwordReset.verify"

        // Made once per call, outside the try. A caller that retries by calling again sends a new
        // key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder

        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(PASSWORD_RESET_VERIFY_ENDPOINT)
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value

            // Body is read with a size cap; a read failure is returned as-is.
            val body = readCappedResponseBody(response, tag, opTag).getOrElse { return Result.failure(it) }

            // The body is read before the status check so that apiErrorForErrorBody can use the
            // server's error payload.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$opTag: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body is reported as empty_response, not as a decode failure, and keeps
            // the HTTP status.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$opTag: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }

            try {
                val parsed = json.decodeFromString<PasswordResetResponse>(body)
                SeldaroLogger.d(tag, "$opTag: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$opTag: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, opTag))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$opTag timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$opTag I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$opTag failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        private const val TAG = "AuthNetwork"

        const val PASSWORD_RESET_VERIFY_ENDPOINT = "api/v1/auth/password-reset/verify"

        /** Shared instance resolved from the Koin root scope. */
        fun shared(): AuthNetwork = KoinPlatform.getKoin().get()
    }
}
