package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.AuthRequest
import com.seldaro.core.feature.auth.network.AuthResponse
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

class AuthNetwork : BaseNetwork() {

    companion object {
        // Resolves the shared instance from the root Koin scope.
        fun shared(): AuthNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Returns every outcome as a Result and rethrows only cancellation. Failures are ApiError
     * values, except a body-read failure, which passes through unchanged.
     */
    suspend fun loginAsync(request: AuthRequest): Result<AuthResponse> {
        val tag = "AuthNetwork"
        val operationName = "login"
        // One fresh key per call, so a repeated call gets a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = getDecoder()
        return try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "AUTHENTICATE")
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // The body is read before the status is checked, so error responses can be mapped from
            // their body too.
            val bodyResult = readCappedResponseBody(response, tag, operationName)
            if (bodyResult.isFailure) {
                // isFailure guarantees exceptionOrNull is non-null here.
                return Result.failure(bodyResult.exceptionOrNull()!!)
            }
            val body = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operationName: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // A blank 2xx body is reported as empty_response rather than as a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operationName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        statusCode,
                    ),
                )
            }
            // The inner try keeps decode failures as decode_error with the status code, instead of
            // reaching the outer Network catch-all.
            try {
                val decoded = decoder.decodeFromString(AuthResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operationName: success")
                Result.success(decoded)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                SeldaroLogger.e(tag, "$operationName: 2xx body failed to decode: ${error.message}", error)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${error.message}",
                        statusCode,
                    ),
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ResponseException) {
            Result.failure(apiErrorForResponseException(error, tag, operationName))
        } catch (error: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operationName timed out: ${error.message}", error)
            Result.failure(ApiError.Timeout(message = error.message ?: "Request timed out", cause = error))
        } catch (error: IOException) {
            SeldaroLogger.e(tag, "$operationName I/O error: ${error.message}", error)
            Result.failure(ApiError.Network("network_error", error.message ?: "Network I/O error", error))
        } catch (error: Throwable) {
            SeldaroLogger.e(tag, "$operationName failed: ${error.message}", error)
            Result.failure(ApiError.Network("network_error", error.message ?: "Network request failed", error))
        }
    }
}
