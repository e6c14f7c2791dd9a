package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.email.network.EmailCampaignsResponse
import com.seldaro.core.feature.email.network.RetrieveEmailCampaignsRequest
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

/**
 * Network layer for Seldaro Email Marketing operations.
 *
 * Endpoint URLs are built via [SeldaroConfig.getRestApiEndPointFor] with the
 * `/api/email/marketing/` prefix.
 *
 * Construction:
 * ```kotlin
 * val network = EmailMarketingNetwork.shared()
 * ```
 *
 * All requests go through [seldaroClient].
 */
class EmailMarketingNetwork : IEmailMarketingNetwork {

    companion object {
        /**
         * Accesses the process-wide singleton from Koin.
         */
        fun shared(): EmailMarketingNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * JSON codec resolved from [AppJson].
     */
    private val json: Json = AppJson.json

    /**
     * Retrieve email campaign summaries.
     *
     * Endpoint: `campaign/retrieve`.
     * Method: `POST`.
     *
     * @param request retrieve request sent as the JSON body.
     * @return [Result.success] with [EmailCampaignsResponse] if the server returned 2xx and
     *         the body decoded cleanly; [Result.failure] otherwise.
     */
    override suspend fun retrieveCampaignsAsync(
        request: RetrieveEmailCampaignsRequest,
    ): Result<EmailCampaignsResponse> {
        // A new key for each call, so separate calls never share one.
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "EmailMarketingNetwork"
        val op = "retrieveCampaigns"
        return try {
            val response = seldaroClient.post(
                urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "campaign/retrieve")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so that error responses can pass their body
            // to apiErrorForErrorBody.
            val bodyResult = readCappedResponseBody(response, logTag, op)
            // A failed body read returns from the whole function at once, before the status is
            // checked.
            val raw = bodyResult.getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }
            // A 2xx with an empty or whitespace-only body is an "empty_response" server error, not
            // a decode error.
            if (raw.isBlank()) {
                SeldaroLogger.e(logTag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        status,
                    )
                )
            }
            // Decode errors are caught here so they keep the 2xx status and the "decode_error"
            // code instead of reaching the outer generic network catch.
            try {
                val parsed = json.decodeFromString<EmailCampaignsResponse>(raw)
                SeldaroLogger.d(logTag, "$op: success")
                Result.success(parsed)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (decodeError: Exception) {
                SeldaroLogger.e(logTag, "$op: 2xx body failed to decode: ${decodeError.message}", decodeError)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${decodeError.message}",
                        status,
                    )
                )
            }
        } catch (cancel: CancellationException) {
            // Must stay first: the Throwable catch at the end would otherwise swallow coroutine
            // cancellation as a network error.
            throw cancel
        } catch (re: ResponseException) {
            Result.failure(apiErrorForResponseException(re, logTag, op))
        } catch (to: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$op timed out: ${to.message}", to)
            Result.failure(ApiError.Timeout(message = to.message ?: "Request timed out", cause = to))
        } catch (io: IOException) {
            SeldaroLogger.e(logTag, "$op I/O error: ${io.message}", io)
            Result.failure(ApiError.Network("network_error", io.message ?: "Network I/O error", io))
        } catch (t: Throwable) {
            SeldaroLogger.e(logTag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

}
