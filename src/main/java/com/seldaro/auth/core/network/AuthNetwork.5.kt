package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.GetUserRequest
import com.seldaro.core.feature.auth.network.GetUserResponse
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class AuthNetwork : BaseNetwork() {

    /**
     * Posts [request] to the auth `GET_USER` endpoint and decodes a [GetUserResponse].
     */
    suspend fun getUserAsync(request: GetUserRequest): Result<GetUserResponse> {
        val op = "getUser"
        val json = decoder
        val tag = "AuthNetwork"
        return try {
            val resp = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "GET_USER")
            ) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = resp.status.value
            // The body is read before the status check so error responses can be mapped from their
            // text; a failed capped read is returned as is.
            val text = resp.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(status.apiErrorForErrorBody(text))
            }
            // A blank 2xx body becomes a Server error rather than reaching the decoder.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(reason = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = status)
                )
            }
            // Decode failures are caught here so they report the HTTP status as a Server error
            // instead of falling through to the outer Network catch.
            try {
                val decoded = json.decodeFromString<GetUserResponse>(text)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        reason = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatus = status
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(
                message = e.message ?: "Request timed out",
                cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(
                reason = "network_error",
                message = e.message ?: "Network I/O error",
                cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(
                reason = "network_error",
                message = e.message ?: "Network request failed",
                cause = e))
        }
    }

    companion object {
        /** Returns the instance registered in the Koin root scope. */
        fun shared(): AuthNetwork = KoinPlatform.getKoin().get()
    }
}
