package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppTemplateMessageRequest
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppTemplateMessageResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody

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

class WhatsBaseNetwork: IWhatsBaseNetwork {
    companion object {
        fun shared(): WhatsBaseNetwork {
            return SeldaroKoin.get<WhatsBaseNetwork>()

        }
    }

    // Single Json instance reused across every call.
    val json: Json = AppJson.json

    // Sends a WhatsApp template message and turns the outcome into a Result.
    //
    // A fresh `Idempotency-Key` header is minted on every call.
    suspend fun sendTemplateMessageAsync(
        request: SendWhatsAppTemplateMessageRequest,
    ): Result<SendWhatsAppTemplateMessageResponse> {
        val TAG = "WhatsBaseNetwork"
        val OP = "sendTemplateMessage"
        // Minted before the try so this call's single post always carries one key; a caller
        // retrying through this method gets a new key each time.
        val idempotencyKey = IdempotencyKey.fresh()

        return try {
            val client = getSeldaroClient()
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "SEND_TEMPLATE_MESSAGE")

            val raw = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = raw.status.value
            // The body is read before the status check so error responses can also be parsed by
            // apiErrorForErrorBody. If the capped read fails, its failure is returned as is.
            val responseText = raw.readCappedResponseBody(TAG, OP).getOrElse { return Result.failure(it) }

            if (!raw.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$OP: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseText))
            }

            // A blank 2xx body is failed here with its status kept, so it is never handed to the
            // decoder.
            if (responseText.isBlank()) {
                SeldaroLogger.e(TAG, "$OP: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = status
                    )
                )
            }

            // Genuine 2xx whose body cannot be decoded is a contract mismatch — NOT success.
            return try {
                val response = json.decodeFromString(
                    SendWhatsAppTemplateMessageResponse.serializer(),
                    responseText
                )
                SeldaroLogger.d(TAG, "$OP: success")
                Result.success(response)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$OP: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = status
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, OP))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$OP timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(cause = e, message = e.message ?: "Request timed out")
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$OP I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (throwable: Throwable) {
            SeldaroLogger.e(TAG, "$OP failed: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network request failed",
                    cause = throwable
                )
            )
        }
    }

}
