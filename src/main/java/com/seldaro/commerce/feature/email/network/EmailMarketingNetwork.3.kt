package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.email.network.CreateMarketingTemplateRequest
import com.seldaro.core.feature.email.network.MarketingTemplateResponse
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
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Sends marketing-template requests and returns every outcome as a Result carrying an ApiError.
 * Only cancellation is thrown.
 */
class EmailMarketingNetwork : IEmailMarketingNetwork {
    private val json: Json = AppJson.json

    suspend fun createTemplateAsync(request: CreateMarketingTemplateRequest): Result<MarketingTemplateResponse> {
        // A fresh key is made on every call, so calling this again sends a different
        // Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "EmailMarketingNetwork"
        val operation = "createTemplate"

        try {
            val response: HttpResponse =
                seldaroClient.post {
                    method = HttpMethod.Post
                    url(SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "template/create"))
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

            val statusCode = response.status.value
            // The body is read before the status check so the error path below can build its
            // ApiError from it. A failed read returns that failure as is.
            val rawBody = readCappedResponseBody(response, tag, operation).getOrElse {
                return Result.failure(it)
            }

            if (response.status.isSuccess()) {
                // A blank 2xx body gets its own "empty_response" code instead of surfacing as a
                // decode error.
                if (rawBody.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    return Result.failure(
                        ApiError.Server(code = "empty_response", message = "Server returned empty response", statusCode = statusCode),
                    )
                }

                return try {
                    val parsed = json.decodeFromString<MarketingTemplateResponse>(rawBody)
                    SeldaroLogger.d(tag, "$operation: success")
                    Result.success(parsed)
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${cause.message}", cause)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${cause.message}",
                            statusCode = statusCode,
                        ),
                    )
                }
            }

            // Only non-2xx responses reach this line.
            SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
            return Result.failure(apiErrorForErrorBody(statusCode, rawBody))
        } catch (cause: CancellationException) {
            // Cancellation must reach the coroutine machinery untouched.
            throw cause
        } catch (cause: ResponseException) {
            return Result.failure(apiErrorForResponseException(cause, tag, operation))
        } catch (cause: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${cause.message}", cause)
            return Result.failure(
                ApiError.Timeout(
                    message = cause.message ?: "Request timed out",
                    cause = cause,
                ),
            )
        } catch (cause: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${cause.message}", cause)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = cause.message ?: "Network I/O error",
                    cause = cause,
                ),
            )
        } catch (cause: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${cause.message}", cause)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = cause.message ?: "Network request failed",
                    cause = cause,
                ),
            )
        }
    }

    companion object {
        /**
         * Resolved from Koin on each call, so Koin must be started with a binding for this class.
         */
        fun shared(): EmailMarketingNetwork = KoinPlatform.getKoin().get()
    }
}
