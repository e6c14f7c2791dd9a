package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppConfigRequest
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppConfigResponse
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

class WhatsBaseNetwork : IWhatsBaseNetwork {

    val json = AppJson.json

    companion object {
        /** Resolve the registered singleton instance from the Koin root scope. */
        fun shared(): WhatsBaseNetwork = KoinPlatform.getKoin().get<WhatsBaseNetwork>()
    }
    /**
     * Posts the config request and never throws except on cancellation. Every other failure comes
     * back as Result.failure carrying an ApiError.
     */
    override suspend fun createConfigAsync(
        request: CreateWhatsAppConfigRequest,
    ): Result<CreateWhatsAppConfigResponse> {
        // Each call makes its own key, so calling this method again sends a different
        // Idempotency-Key.
        val idempotencyKey: String = IdempotencyKey.fresh()
        val tag = "WhatsBaseNetwork"
        val operation = "createConfig"
        return try {
            val client = seldaroClient
            val path = "CREATE_CONFIG"
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", path)

            val resp = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The body is read before the status check so that an error body can feed
            // apiErrorForErrorBody.
            val code = resp.status.value
            // A failed body read is passed through unchanged.
            val bodyText = resp.readCappedResponseBody(tag, operation)
                .getOrElse { return Result.failure(it) }

            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, bodyText))
            }
            // A blank 2xx body is reported as a Server error with the HTTP code and is not passed
            // to the decoder.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = code,
                    )
                )
            }

            // A decode failure here means the request itself succeeded, so it maps to decode_error
            // rather than a network error.
            try {
                val parsed = json.decodeFromString(CreateWhatsAppConfigResponse.serializer(), bodyText)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        statusCode = code,
                    )
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates. It must stay ahead of the broader
            // catches below.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // This catch sits ahead of IOException, which Ktor's timeout exception extends on JVM,
            // so timeouts map to Timeout rather than Network.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Anything else, including Errors, is reported as a Network failure.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
