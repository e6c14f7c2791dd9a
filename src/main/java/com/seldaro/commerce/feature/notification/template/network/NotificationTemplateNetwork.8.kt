package com.seldaro.commerce.feature.notification.template.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.template.network.NotificationTemplateRenderResponse
import com.seldaro.core.feature.notification.template.network.RenderNotificationTemplateRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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
import org.koin.mp.KoinPlatform

class NotificationTemplateNetwork : BaseNetwork(), INotificationTemplateNetwork {

    companion object {
        /**
         * Resolves the instance from the Koin root scope, for callers
         * outside dependency injection.
         */
        fun shared(): NotificationTemplateNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get<NotificationTemplateNetwork>()
    }

    /*
     * Posts the render request with a fresh idempotency key and maps every
     * outcome (HTTP error, blank or undecodable body, timeout, I/O and other
     * failures) to a Result.
     */
    override suspend fun renderAsync(
        request: RenderNotificationTemplateRequest,
    ): Result<NotificationTemplateRenderResponse> {
        val operation = "render"
        // A new key for each call, so two calls with the same request carry different keys.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationTemplateNetwork"
        val json = decoder
        return try {
            val httpResponse = seldaroClient.post(url("render")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = httpResponse.status.value
            val text =
                httpResponse.readCappedResponseBody(tag, operation).getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            // A 2xx with a blank body is treated as a server failure, not a success.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = status,
                    )
                )
            }

            // Decoding has its own try so that a bad 2xx body maps to decode_error with the HTTP
            // status, rather than to the outer network_error.
            try {
                val result = json.decodeFromString(
                    NotificationTemplateRenderResponse.serializer(),
                    text,
                )
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(result)
            } catch (e: CancellationException) {
                // Rethrown so cancellation during decoding is not reported as decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatus = status,
                    )
                )
            }
        } catch (e: CancellationException) {
            // Rethrown before the broader catches below, so coroutine cancellation propagates
            // instead of being turned into a failed Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }
}
