package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.GenerateRecoveryCodesResponse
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
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

public class AuthNetwork : BaseNetwork() {

    public companion object {
        public fun shared(): AuthNetwork = KoinPlatform.getKoin().get<AuthNetwork>()
    }

    /**
     * `POST api/v1/auth/2fa/recovery-codes/generate`. Generates recovery
     * codes for the caller and decodes them from the response body.
     */
    public suspend fun generateRecoveryCodesAsync(): Result<GenerateRecoveryCodesResponse> {
        // One key per call, so a repeated call is a new request, not a replay of this one.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AuthNetwork"
        val op = "twoFactor.recoveryCodes"
        val json = decoder
        return try {
            val client = getSeldaroClient()
            val fullUrl = SeldaroConfig.shared().getRestApiEndPointFor("api/v1/auth/2fa/recovery-codes/generate")
            val response = client.post(fullUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody("{}")
            }
            val statusCode = response.status.value
            // The body is read before the status check so that error responses can be parsed into
            // an ApiError. A failed or over-limit read returns immediately.
            val bodyString = response.readCappedResponseBody(tag, op)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, bodyString))
            }
            // A 2xx response with a blank body gets its own "empty_response" error instead of a
            // decode error.
            if (bodyString.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpStatus = statusCode),
                )
            }
            try {
                val decoded = json.decodeFromString(GenerateRecoveryCodesResponse.serializer(), bodyString)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                throw ce
            } catch (error: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${error.message}", error)
                val apiError = ApiError.Server(
                    code = "decode_error",
                    message = "Response could not be decoded: ${error.message}",
                    httpStatus = statusCode,
                )
                Result.failure(apiError)
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }
}
