package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.whatsapp.network.SendBulkWhatsAppTemplateMessageRequest
import com.seldaro.core.feature.whatsapp.network.SendBulkWhatsAppTemplateMessageResponse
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
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import org.koin.mp.KoinPlatform

actual class WhatsBaseNetwork : IWhatsBaseNetwork {

    companion object {
        fun shared(): WhatsBaseNetwork = KoinPlatform.getKoin().get()
    }

    private val json = AppJson.json

    /**
     * Sends a bulk WhatsApp template message.
     *
     * @param request The bulk message request
     * @return The decoded response, or a failure carrying an [ApiError]
     */
    override suspend fun sendBulkTemplateMessageAsync(
        request: SendBulkWhatsAppTemplateMessageRequest
    ): Result<SendBulkWhatsAppTemplateMessageResponse> {
        // A new key is made on every call and sent as the Idempotency-Key header, so two calls
        // with the same request are two distinct sends to the server.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = this.json
        val tag = "WhatsBaseNetwork"
        val operation = "sendBulkTemplateMessage"
        try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "SEND_BULK_TEMPLATE_MESSAGE")
            val response = client.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body. A failed read returns its failure as is.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }

            // This runs before the blank check, so an empty error body still reports its HTTP
            // status rather than empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // A 2xx body that cannot be decoded is reported as a server error.
            return try {
                val decoded = json.decodeFromString(SendBulkWhatsAppTemplateMessageResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

}
