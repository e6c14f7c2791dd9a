package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.email.network.EmailSubscriberResponse
import com.seldaro.core.feature.email.network.SubscribeEmailRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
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
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class EmailMarketingNetwork : IEmailMarketingNetwork {

    companion object {
        /**
         * Resolved from Koin each call, so Koin must be started with this type bound.
         */
        fun shared(): EmailMarketingNetwork = KoinPlatform.getKoin().get()
    }

    private val json: Json = AppJson.json

    /**
     * Apart from cancellation, this never throws. Every failure comes back as Result.failure.
     */
    override suspend fun subscribeAsync(request: SubscribeEmailRequest): Result<EmailSubscriberResponse> {
        // One fresh idempotency key per subscribe call.
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "EmailMarketingNetwork"
        val action = "subscribe"
        return try {
            val response = seldaroClient.post("${SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "subscriber/subscribe")}") {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, logTag, action)
            // A failed body read wins over the HTTP status, so even an error status is reported as
            // the read failure.
            body.exceptionOrNull()?.let { return Result.failure(it) }
            val text = body.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$action: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            // A 2xx with an empty or whitespace body is reported as empty_response, not as a
            // decode error.
            if (text.isBlank()) {
                SeldaroLogger.e(logTag, "$action: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                val decoded = json.decodeFromString<EmailSubscriberResponse>(text)
                SeldaroLogger.d(logTag, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$action failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
