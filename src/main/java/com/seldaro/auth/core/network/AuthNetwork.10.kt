package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.UpdateFCMTokenRequest
import com.seldaro.core.feature.auth.network.UpdateFCMTokenResponse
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import org.koin.mp.KoinPlatform

class AuthNetwork : BaseNetwork() {

    companion object {

        /**
         * Each call resolves the instance from Koin.
         */
        fun shared(): AuthNetwork = KoinPlatform.getKoin().get<AuthNetwork>()

    }

    /**
     * Update FCM token.
     *
     * @param request Request payload
     * @return Result with success or error
     */
    suspend fun updateTokenAsync(request: UpdateFCMTokenRequest): Result<UpdateFCMTokenResponse> {
        // A fresh Idempotency-Key per call, so a duplicated POST of this request is replayed
        // by the server rather than applied twice.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AuthNetwork"
        val method = "updateToken"
        val json = decoder

        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "UPDATE_FCM_TOKEN")
            val body = request

            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            val status = response.status.value

            // Body is read with a size cap; a failed read is returned as is.
            val text = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }

            // The status is checked before the blank check, so an error response with an empty
            // body still maps through apiErrorForErrorBody with its status code.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            // A 2xx with a blank body is a failure rather than something handed to the decoder.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }

            val result = try {
                val decoded = json.decodeFromString<UpdateFCMTokenResponse>(text)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                throw ce
            } catch (ex: Exception) {
                // A 2xx body that will not parse keeps its status code in the error.
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${ex.message}", ex)
                Result.failure(
                    ApiError.Server(
                        errorCode = "decode_error",
                        message = "Response could not be decoded: ${ex.message}",
                        rawStatusCode = status,
                    ),
                )
            }
            result
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

}
