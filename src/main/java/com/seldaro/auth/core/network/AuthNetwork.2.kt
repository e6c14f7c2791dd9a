package com.seldaro.auth.core.network

import com.seldaro.auth.provider.ensureExplicitAuthorizationWins
import com.seldaro.auth.provider.explicitAuthorization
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

        fun shared(): AuthNetwork = KoinPlatform.getKoin().get()
    }


    /**
     * Logout. Explicitly authorizes with [bearer] when it is not empty.
     */
    suspend fun logoutAsync(bearer: String): Result<AuthResponse> {
        // A new key on every call, so a repeated logout call is sent as a separate request.
        val key = IdempotencyKey.fresh()
        val decoder = this.decoder
        val tag = "AuthNetwork"
        val action = "logout"
        return try {
            val client = seldaroClient.ensureExplicitAuthorizationWins()
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "LOGOUT")
            val resp = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                // An empty bearer sends no explicit Authorization header.
                if (bearer.isNotEmpty()) {
                    explicitAuthorization("Bearer $bearer")
                }
                header("Idempotency-Key", key)

                // The body is an empty JSON object to match the JSON content type.
                setBody("{}")
            }
            val statusCode = resp.status.value
            val bodyResult = resp.readCappedResponseBody(tag, action)
            // A failed capped read is returned unchanged, before the status code is looked at.
            bodyResult.onFailure { return Result.failure(it) }
            val bodyString = bodyResult.getOrThrow()

            if (resp.status.isSuccess()) {
                // A 2xx with a blank body is a failure, never an empty AuthResponse.
                if (bodyString.isBlank()) {
                    SeldaroLogger.e(tag, "$action: blank response body")
                    return Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", statusCode)
                    )
                }
                try {
                    val decoded = decoder.decodeFromString<AuthResponse>(bodyString)
                    SeldaroLogger.d(tag, "$action: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                    )
                }
            } else {
                SeldaroLogger.e(tag, "$action: HTTP error ($statusCode)")
                Result.failure(apiErrorForErrorBody(statusCode, bodyString))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }


    /**
     * Signup without a signup token.
     */
    suspend fun registerAsync(
        request: AuthRequest
    ): Result<AuthResponse> = registerAsync(signupToken = null, request = request)

}
