package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.preferences.network.DeleteNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.NotificationChannelResponse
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

public class NotificationPreferencesNetwork :
    INotificationPreferencesNetwork {
    public val json: Json =
        AppJson.json

    /**
     * Deletes a notification channel. Failures other than cancellation are returned as a failed [Result].
     */
    public override suspend fun deleteChannelAsync(
        request: DeleteNotificationChannelRequest,
    ): Result<NotificationChannelResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationPreferencesNetwork"
        val operation = "deleteChannel"
        try {
            val response = seldaroClient.post(apiUrl("DELETE_CHANNEL")) {
                this.contentType(ContentType.Application.Json)
                this.header("Idempotency-Key", idempotencyKey)
                this.setBody(request)
            }
            val statusCode = response.status.value
            // The body is read before the status check so an error response's body can feed
            // apiErrorForErrorBody. If reading fails, that failure is returned as is.
            val body = response.readCappedResponseBody(tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // A blank 2xx body is reported as empty_response rather than passed to the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        messageText = "Server returned empty response",
                        statusCode = statusCode
                    )
                )
            }
            // Decoding has its own try so a bad 2xx body becomes decode_error with the real status
            // code, not the outer network_error.
            return try {
                val decoded = json.decodeFromString<NotificationChannelResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        messageText = "Response could not be decoded: ${e.message}",
                        statusCode = statusCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(e.apiErrorForResponseException(tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(
                    messageText = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    messageText = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    messageText = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
    }

    public companion object {
        public fun shared(): NotificationPreferencesNetwork =
            SeldaroKoin.get<NotificationPreferencesNetwork>()
    }
}
