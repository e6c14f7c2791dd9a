package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.preferences.network.CreateNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.NotificationChannelResponse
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
import org.koin.mp.KoinPlatform

class NotificationPreferencesNetwork : INotificationPreferencesNetwork {

    val json: Json = AppJson.json

    companion object {
        fun shared(): NotificationPreferencesNetwork {
            // Resolves from Koin, so this needs a registered binding before the first call.
            return KoinPlatform.getKoin().get<NotificationPreferencesNetwork>()
        }
    }

    override suspend fun createChannelAsync(
        request: CreateNotificationChannelRequest,
    ): Result<NotificationChannelResponse> {
        // The idempotency key is minted once, before the request is sent.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationPreferencesNetwork"
        try {
            val response = getSeldaroClient().post(apiUrl("CREATE_CHANNEL")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, "createChannel")
            // The body is read before the status check so error responses can be mapped from their
            // text. A failed read returns its own failure without checking the status.
            val bodyText = bodyResult.getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "createChannel: HTTP error ($statusCode)")
                return Result.failure(
                    apiErrorForErrorBody(statusCode, bodyText),
                )
            }
            // A 2xx with a blank body becomes empty_response instead of a decode attempt.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "createChannel: blank response body")
                return Result.failure(
                    ApiError.Server(
                        serverCode = "empty_response",
                        serverMessage = "Server returned empty response",
                        statusCode = statusCode,
                    ),
                )
            }
            try {
                val result: NotificationChannelResponse = json.decodeFromString(bodyText)
                SeldaroLogger.d(tag, "createChannel: success")
                return Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (decodeError: Exception) {
                // A 2xx whose body won't decode is reported as a server error that keeps the
                // status code.
                SeldaroLogger.e(tag, "createChannel: 2xx body failed to decode: ${decodeError.message}", decodeError)
                return Result.failure(
                    ApiError.Server(
                        serverCode = "decode_error",
                        serverMessage = "Response could not be decoded: ${decodeError.message}",
                        statusCode = statusCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a failed Result.
            // This must stay ahead of the IOException and Throwable handlers below, which would
            // otherwise catch it.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, "createChannel"))
        } catch (e: HttpRequestTimeoutException) {
            // In Ktor, a request timeout is a subtype of IOException, so its handler has to come
            // before the I/O handler to be reported as Timeout.
            SeldaroLogger.e(tag, "createChannel timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "createChannel I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (e: Throwable) {
            // Anything not matched above is reported as a network failure.
            SeldaroLogger.e(tag, "createChannel failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e),
            )
        }
    }
}
