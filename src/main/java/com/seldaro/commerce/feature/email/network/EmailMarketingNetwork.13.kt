package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.email.network.EmailSubscriberResponse
import com.seldaro.core.feature.email.network.UnsubscribeEmailRequest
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
 * Email marketing list management (2xx → typed body; non-2xx error envelope; `Idempotency-Key`).
 */
class EmailMarketingNetwork : IEmailMarketingNetwork {
    private val json: Json = AppJson.json

    override suspend fun unsubscribeAsync(request: UnsubscribeEmailRequest): Result<EmailSubscriberResponse> {
        // A new key is made on every call, so two calls to this method never share one.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "EmailMarketingNetwork"
        val op = "unsubscribe"

        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/email/marketing/",
                    "subscriber/unsubscribe",
                ),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val code = response.status.value
            // The body is read before the status check so an error response's envelope can still
            // be parsed; a failed read returns its own failure.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                return Result.failure(
                    apiErrorForErrorBody(code, body),
                )
            }
            // A 2xx with a blank body is a failure; statusCode keeps the 2xx code.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = code,
                    ),
                )
            }
            val parsed =
                try {
                    json.decodeFromString<EmailSubscriberResponse>(body)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    return Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            statusCode = code,
                        ),
                    )
                }
            SeldaroLogger.d(tag, "$op: success")
            Result.success(parsed)
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

    companion object {
        /**
         * Resolved from Koin on every call, so the class must be registered there first.
         */
        fun shared(): EmailMarketingNetwork = KoinPlatform.getKoin().get()
    }
}
