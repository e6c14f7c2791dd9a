package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppConfigRequest
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppConfigResponse
import com.seldaro.core.feature.whatsapp.network.WhatsAppConfigResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException

class WhatsBaseNetwork : IWhatsBaseNetwork {

    val json: Json = AppJson.json

    override suspend fun getConfigAsync(): Result<WhatsAppConfigResponse> = runCatching {
        val restAPIKey = SeldaroConfig.shared().getRestApiEndPointFor(WHATSAPP_API_KEY, GET_CONFIG)
        seldaroClient.post(restAPIKey) {
        }.body()
    }

    override suspend fun updateConfigAsync(request: UpdateWhatsAppConfigRequest): Result<UpdateWhatsAppConfigResponse> {
        // One idempotency key for the attempt.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WhatsBaseNetwork"
        val operation = "updateConfig"
        try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "UPDATE_CONFIG"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so that error responses can be mapped from
            // their body. A failed read returns its failure as it is.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx response with a blank body fails as empty_response and is never handed to the
            // decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val res = json.decodeFromString<UpdateWhatsAppConfigResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                return Result.success(res)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                )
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

    companion object {
        /**
         * This resolves from Koin on every call, so WhatsBaseNetwork must be registered first.
         */
        fun shared(): WhatsBaseNetwork = KoinPlatform.getKoin().get<WhatsBaseNetwork>()
    }
}
