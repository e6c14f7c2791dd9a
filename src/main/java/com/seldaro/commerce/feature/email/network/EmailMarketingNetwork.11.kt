package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.email.network.EmailCampaignStatsResponse
import com.seldaro.core.feature.email.network.RetrieveEmailCampaignStatsRequest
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

class EmailMarketingNetwork : IEmailMarketingNetwork {

    // Shared `Json` instance — see `AppJson`.
    private val json = AppJson.json

    companion object {

        // region Singleton

        /**
         * Single shared instance accessor (delegates to the Koin container) for callers
         * without injection.
         */
        fun shared(): EmailMarketingNetwork = SeldaroKoin.get()

        // endregion
    }

    /**
     * Fetches campaign statistics. A freshly generated `Idempotency-Key` is sent as a header.
     * HTTP, decoding and network failures are mapped into a failed [Result].
     */
    override suspend fun getCampaignStatsAsync(
        request: RetrieveEmailCampaignStatsRequest?
    ): Result<EmailCampaignStatsResponse> {
        // Generated once per call, before the try, so this single request carries one key; a new
        // call gets a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "EmailMarketingNetwork"
        val op = "getCampaignStats"
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/email/marketing/",
                "campaign/stats",
            )
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                // Client-generated idempotency token.
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // Read before the status check so error responses pass their body to
            // apiErrorForErrorBody; a failed read returns its own failure.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body is reported as empty_response rather than left to fail decoding.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        errorCode = "empty_response",
                        message = "Server returned empty response",
                        status = status,
                    )
                )
            }
            // Decode failures are caught here so they map to decode_error with the HTTP status,
            // not to the outer network_error.
            val decoded = try {
                json.decodeFromString(EmailCampaignStatsResponse.serializer(), body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        errorCode = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = status,
                    )
                )
            }
            SeldaroLogger.d(tag, "$op: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    errorCode = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            // Anything not matched above, including non-IO runtime failures, is reported as
            // network_error.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    errorCode = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
    }

}
