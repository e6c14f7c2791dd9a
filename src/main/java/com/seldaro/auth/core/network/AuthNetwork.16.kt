package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.feature.auth.network.CompleteTwoFactorRequest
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

// The JSON `decoder` used below is declared elsewhere in this class or in BaseNetwork.
class AuthNetwork : BaseNetwork() {
    companion object {
        /** Global accessor for DI fetching the Singleton Instance */
        fun shared(): AuthNetwork = SeldaroKoin.get()
    }

    /**
     * Completes a two-factor challenge.
     *
     * Automatically handles:
     * - Environment-aware API routing
     * - Error normalization
     */
    suspend fun completeTwoFactorAsync(
        request: CompleteTwoFactorRequest
    ): Result<AuthResponse> {

        // A fresh key per call lets the server drop duplicate submissions.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AuthNetwork"
        val operation = "twoFactor.complete"
        val json = decoder

        return try {

            val response =
                    seldaroClient.post {
                        method = HttpMethod.Post
                        url(SeldaroConfig.shared().getRestApiEndPointFor("api/v1/auth/2fa/complete"))
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", idempotencyKey)

                        /**
                         * JSON Body
                         */
                        setBody(request)
                    }

            val status = response.status.value

            // The body is read with a size cap; a failed read is returned as is.
            val responseBody = readCappedResponseBody(response, tag, operation).getOrElse {
                // Returns from completeTwoFactorAsync itself, skipping the status and decode
                // steps.
                return Result.failure(it)
            }

            /**
             * ============================================================
             * HTTP STATUS VALIDATION
             * ============================================================
             */
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                // Error statuses are mapped before the blank check, so an error response with an
                // empty body still yields a status-based error.
                return Result.failure(apiErrorForErrorBody(status, responseBody))
            }

            // A 2xx with a blank body fails here as empty_response rather than reaching the
            // decoder as a less specific decode_error.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }

            /**
             * ============================================================
             * RAW RESPONSE PARSING
             * ============================================================
             */
            try {
                val decoded = json.decodeFromString<AuthResponse>(responseBody)

                SeldaroLogger.d(tag, "$operation: success")

                Result.success(decoded)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation keeps propagating; without this clause the
                // Exception handler below would turn it into a decode_error result.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                        ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status
                        )
                )
            }
        } catch (e: CancellationException) {
            // Must stay ahead of the Throwable handler, or cancelling the caller would come back
            // as a network_error instead of stopping the coroutine.
            throw e
        } catch (e: ResponseException) {
            // Status failures raised by the client itself are mapped here, not by the isSuccess
            // check above.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(
                    ApiError.Timeout(
                            message = e.message ?: "Request timed out",
                            cause = e
                    )
            )
        } catch (e: IOException) {
            // Kept after the timeout handler because Ktor's HttpRequestTimeoutException is an
            // IOException; swapping them would report timeouts as network_error.
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Anything not matched above becomes a failed Result, so apart from cancellation this
            // function never throws.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
