package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.feature.auth.network.RefreshTokenRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class AuthNetwork : BaseNetwork() {

    companion object {

        fun shared(): AuthNetwork {
            return KoinPlatform.getKoin().get()
        }
    }

    /**
     * Refresh access token using the refresh token.
     *
     * @return Result of AuthResponse
     */
    suspend fun refreshTokenAsync(refreshToken: String): Result<AuthResponse> {
        val json = getDecoder()
        val tag = "AuthNetwork"
        val operation = "refreshToken"

        return try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "REFRESH_TOKEN")
            ) {
                contentType(ContentType.Application.Json)
                setBody(RefreshTokenRequest(refreshToken))
            }

            val statusCode = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body. A failed or over-cap read returns its own failure.
            val responseBody: String = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, responseBody))
            }

            // A blank 2xx body is reported as empty_response rather than being left to fail
            // decoding.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode)
                )
            }

            // Decoding gets its own try so a malformed 2xx body becomes a Server decode_error
            // carrying the status code, not a Network error.
            try {
                val decoded = json.decodeFromString<AuthResponse>(responseBody)

                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode
                    )
                )
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate before the Throwable handler, which would otherwise
            // swallow it as a network failure.
            throw e
        } catch (e: ResponseException) {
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
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (cause: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${cause.message}", cause)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = cause.message ?: "Network request failed",
                    cause = cause
                )
            )
        }
    }

}
