package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppTemplateRequest
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppTemplateResponse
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

class WhatsBaseNetwork : IWhatsBaseNetwork {
    val json: Json = AppJson.json

    companion object {
        /**
         * Resolves the instance from Koin on each call.
         */
        fun shared(): WhatsBaseNetwork = SeldaroKoin.get<WhatsBaseNetwork>()
    }

    /**
     * Posts a template creation request and maps the response, or any
     * failure, to a [Result].
     */
    override suspend fun createTemplateAsync(
        request: CreateWhatsAppTemplateRequest
    ):
        Result<CreateWhatsAppTemplateResponse> {
        // Sent as the Idempotency-Key header of this request.
        val idemKey = IdempotencyKey.fresh()
        val tag = "WhatsBaseNetwork"
        val operation = "createTemplate"
        try {
            val response =
                seldaroClient.post(
                    SeldaroConfig.shared().getRestApiEndPointFor(
                        "/api/whatsapp/",
                        "CREATE_TEMPLATE"
                    )
                ) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(request)
                }
            val statusCode = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body; a failed read is returned as is.
            val raw = response.readCappedResponseBody(tag, operation)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    tag,
                    "$operation: HTTP error ($statusCode)"
                )
                return Result.failure(
                    apiErrorForErrorBody(statusCode, raw)
                )
            }
            // A blank 2xx body is reported as "empty_response" rather than left to fail in
            // decoding.
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response", "Server returned empty response",
                        statusCode
                    )
                )
            }
            // Decoding has its own try so a malformed 2xx body yields "decode_error" with the real
            // status code, not the outer "network_error".
            return try {
                val templateResponse =
                    json.decodeFromString<CreateWhatsAppTemplateResponse>(
                        raw
                    )
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(templateResponse)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                SeldaroLogger.e(
                    tag, "$operation: 2xx body failed to decode: ${error.message}",
                    error
                )
                Result.failure(
                    ApiError.Server(
                        "decode_error", "Response could not be decoded: ${error.message}",
                        statusCode
                    )
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ResponseException) {
            return Result.failure(
                apiErrorForResponseException(error, tag, operation)
            )
        } catch (error: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${error.message}", error)
            return Result.failure(
                ApiError.Timeout(
                    message = error.message ?: "Request timed out",
                    cause = error
                )
            )
        } catch (error: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${error.message}", error)
            return Result.failure(
                ApiError.Network(
                    "network_error", error.message ?: "Network I/O error",
                    error
                )
            )
        } catch (error: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${error.message}", error)
            return Result.failure(
                ApiError.Network(
                    "network_error", error.message ?: "Network request failed",
                    error
                )
            )
        }
    }
}
