package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.email.network.MarketingTemplateResponse
import com.seldaro.core.feature.email.network.UpdateMarketingTemplateRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class EmailMarketingNetwork : IEmailMarketingNetwork {

    private val json: Json = AppJson.json

    // ───────────────── updateTemplate ─────────────────

    /**
     * Uploads an edited template.
     *
     * @return `Result<MarketingTemplateResponse>` carrying the server's saved
     *   copy on success, or `ApiError` on failure.
     */
    override suspend fun updateTemplateAsync(
        request: UpdateMarketingTemplateRequest
    ): Result<MarketingTemplateResponse> {
        // One idempotency key per call.
        val idempotencyKey = IdempotencyKey.fresh()

        // Both values prefix every log line and are passed to the shared body and error helpers.
        val logTag = "EmailMarketingNetwork"
        val op = "updateTemplate"

        return try {
            val clientClient: HttpClient = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "template/update")

            val response = clientClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // The body is read before the status check so an error body can feed
            // apiErrorForErrorBody. A failed or capped read returns straight from
            // updateTemplateAsync through the inline getOrElse.
            val bodyText = response.readCappedResponseBody(logTag, op).getOrElse { cause ->
                return Result.failure(cause)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, bodyText))
            }

            // A 2xx with a blank body is reported as an empty response before decoding.
            if (bodyText.isBlank()) {
                // Checked after the status test, so a blank non-2xx body still goes through
                // apiErrorForErrorBody.
                SeldaroLogger.e(logTag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        statusCode
                    )
                )
            }

            try {
                // A 2xx body that fails to parse becomes "decode_error" with the real status code,
                // not a network error.
                val decoded = json.decodeFromString<MarketingTemplateResponse>(bodyText)
                SeldaroLogger.d(logTag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode
                    )
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates to the caller instead of being turned
            // into a failed Result.
            throw e
        } catch (e: ResponseException) {
            // Server returned a non-2xx that Ktor surfaced as an exception.
            Result.failure(apiErrorForResponseException(e, logTag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Caught ahead of IOException so timeouts map to ApiError.Timeout rather than
            // ApiError.Network.
            SeldaroLogger.e(logTag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network I/O error",
                    e,
                )
            )
        } catch (e: Throwable) {
            // Anything not matched above, Errors included, is reported as "network_error" rather
            // than thrown.
            SeldaroLogger.e(logTag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network request failed",
                    e,
                )
            )
        }
    }

    // ───────────────── Koin ─────────────────

    companion object {
        /** Koin-resolved shared instance. */
        fun shared(): EmailMarketingNetwork =
            KoinPlatform.getKoin().get<EmailMarketingNetwork>()
    }
}
