package com.seldaro.commerce.feature.notification.template.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.template.network.NotificationTemplateRenderResponse
import com.seldaro.core.feature.notification.template.network.PreviewNotificationTemplateRequest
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class NotificationTemplateNetwork : BaseNetwork(), INotificationTemplateNetwork {

    // Posts the preview request and maps every outcome, transport errors included, to a Result.
    override suspend fun previewAsync(request: PreviewNotificationTemplateRequest): Result<NotificationTemplateRenderResponse> {
        val action = "preview"
        val tag = "NotificationTemplateNetwork"
        // One key per call, so a later preview call is never treated as a repeat of this one.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder

        return try {
            val response: HttpResponse = seldaroClient.post(url(action)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // The body is read before the status check so that error responses can be mapped from
            // their body; a failed read returns that failure as is.
            val body = response.readCappedResponseBody(tag, action).getOrElse { return Result.failure(it) }

            // If the client throws on non-2xx, the ResponseException branch below handles it
            // instead.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // A blank 2xx body gets its own "empty_response" error instead of a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$action: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = statusCode,
                    ),
                )
            }

            try {
                val decoded = json.decodeFromString(NotificationTemplateRenderResponse.serializer(), body)
                SeldaroLogger.d(tag, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A 2xx body that fails to decode is reported as a server error with the original
                // status code.
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure<NotificationTemplateRenderResponse>(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        statusCode = statusCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error"))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network request failed"))
        }
    }

    companion object {
        fun shared(): NotificationTemplateNetwork = SeldaroKoin.get()
    }
}
