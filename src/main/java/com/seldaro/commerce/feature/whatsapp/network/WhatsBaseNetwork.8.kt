package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppMessageRequest
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppMessageResponse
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

class WhatsBaseNetwork : IWhatsBaseNetwork {

    private val json: Json = AppJson.json

    /** POSTs the message to the WhatsApp SEND_MESSAGE endpoint, tagged with an idempotency key. */
    override suspend fun sendMessageAsync(
        request: SendWhatsAppMessageRequest,
    ): Result<SendWhatsAppMessageResponse> {
        // Header-based idempotency: generated once per call, sent as
        // `Idempotency-Key` on the outbound request.
        val idempotencyKey = IdempotencyKey.fresh()
        // Each call builds its own key, so a caller retrying sendMessageAsync sends a different
        // Idempotency-Key every time.
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "SEND_MESSAGE")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val body = response.readCappedResponseBody(
                "WhatsBaseNetwork", "sendMessage"
            ).getOrElse { return Result.failure(it) }
            // The body is read before the status check so non-2xx responses can be mapped from
            // their error body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("WhatsBaseNetwork", "sendMessage: HTTP error ($status)")
                Result.failure(apiErrorForErrorBody(status, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e("WhatsBaseNetwork", "sendMessage: blank response body")
                Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        status,
                    )
                )
            } else {
                try {
                    val decoded = json.decodeFromString(SendWhatsAppMessageResponse.serializer(), body)
                    SeldaroLogger.d("WhatsBaseNetwork", "sendMessage: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // 2xx body we could not parse: surface the decode failure.
                    SeldaroLogger.e("WhatsBaseNetwork", "sendMessage: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            status,
                        )
                    )
                }
            }

        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException("WhatsBaseNetwork", "sendMessage"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("WhatsBaseNetwork", "sendMessage timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("WhatsBaseNetwork", "sendMessage I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e("WhatsBaseNetwork", "sendMessage failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        fun shared(): WhatsBaseNetwork {
            // Resolved from the Koin root scope on every call; Koin throws if no WhatsBaseNetwork
            // definition is registered.
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get<WhatsBaseNetwork>()
        }
    }
}
