package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.feature.auth.network.VerifyPasswordRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.seldaroClient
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
import org.koin.mp.KoinPlatform

class AuthNetwork : BaseNetwork() {

    companion object {
        /**
         * Requires Koin to be started with AuthNetwork registered.
         */
        fun shared(): AuthNetwork = KoinPlatform.getKoin().get<AuthNetwork>()
    }

    /**
     * Verifies the user's current password.
     * Sends a POST to the VERIFY_PASSWORD endpoint with an Idempotency-Key header,
     * reads the capped response body and maps every failure to an [ApiError]
     * inside the returned [Result].
     */
    suspend fun verifyPasswordAsync(
        request: VerifyPasswordRequest,
    ): Result<AuthResponse> {
        val tag = "AuthNetwork"
        val method = "verifyPassword"
        // One key per call, created outside the try so the whole attempt uses the same value;
        // every new call sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = decoder
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "VERIFY_PASSWORD")
            val response = client.post {
                this.method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body; a failed read returns its own failure.
            val bodyText = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, bodyText))
            }
            // A 2xx with a blank body is reported as a server error, not a decode error.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result
                    .failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                val response = decoder.decodeFromString(AuthResponse.serializer(), bodyText)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(response)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode,
                    ),
                )
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The exception still carries the response, so map it to a typed ApiError.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's timeout exception is an IOException, so this branch must stay above the
            // IOException one to be reported as a timeout.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    cause = e,
                    message = e.message ?: "Request timed out",
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network I/O error",
                    e,
                ),
            )
        } catch (e: Throwable) {
            // Any other failure is still returned as a Result, so only cancellation escapes this
            // function.
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network request failed",
                    e,
                ),
            )
        }
    }

}
