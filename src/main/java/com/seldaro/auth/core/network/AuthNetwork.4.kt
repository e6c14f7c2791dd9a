package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.feature.auth.network.CheckAccountRequest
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import org.koin.mp.KoinPlatform

class AuthNetwork : BaseNetwork() {

    suspend fun checkAccountAsync(request: CheckAccountRequest): Result<AuthResponse> {
        val tag = "AuthNetwork"
        val operation = "checkAccount"
        // One key per call, made before sending; calling this function again sends a different
        // key.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response: HttpResponse = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "CHECK_ACCOUNT")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A failed body read is passed on unchanged.
            val body = response.readCappedResponseBody(tag, operation).getOrElse { return Result.failure(it) }
            // The status is checked before the blank-body test, so an error status with an empty
            // body still maps by status.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body gets its own error rather than a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = status))
            }
            try {
                val decoded = decoder.decodeFromString<AuthResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        /**
         * Resolved from Koin on each call, so AuthNetwork must be registered there first.
         */
        fun shared(): AuthNetwork = KoinPlatform.getKoin().get()
    }
}
