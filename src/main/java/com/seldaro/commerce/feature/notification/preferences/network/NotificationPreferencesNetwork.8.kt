package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.preferences.network.NotificationChannelResponse
import com.seldaro.core.feature.notification.preferences.network.UpdateNotificationChannelRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Notification-preferences network client.
 */
public class NotificationPreferencesNetwork internal constructor() : INotificationPreferencesNetwork {

    /**
     * Shared AppJson settings, so decoding matches the rest of the app.
     */
    val json: Json = AppJson.json

    companion object {
        /** Resolves the shared instance from the root Koin scope. */
        fun shared(): NotificationPreferencesNetwork =
            KoinPlatform.getKoin().get<NotificationPreferencesNetwork>()
    }

    override suspend fun updateChannelAsync(
        request: UpdateNotificationChannelRequest,
    ): Result<NotificationChannelResponse> {
        // Fresh key per request, sent as the "Idempotency-Key" header.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationPreferencesNetwork"
        val operation = "updateChannel"
        return try {
            val builder = HttpRequestBuilder()
            builder.method = HttpMethod.Post
            builder.url(apiUrl("UPDATE_CHANNEL"))
            builder.contentType(ContentType.Application.Json)
            builder.header("Idempotency-Key", idempotencyKey)
            builder.setBody(request)
            val response: HttpResponse = seldaroClient.post(builder)
            val status = response.status.value
            // Capped body read.
            val bodyResult = response.readCappedResponseBody(tag = tag, operation = operation)
            // A failed body read returns before the status check, so even a non-2xx response
            // reports the read failure rather than its HTTP error.
            if (bodyResult.isFailure) return Result.failure(bodyResult.exceptionOrNull()!!)
            val body = bodyResult.getOrThrow()
            // The body is read before this check so an error status can be mapped from its body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                Result.failure(apiErrorForErrorBody(status, body))
            } else {
                if (body.isBlank()) {
                    // A 2xx with an empty body is treated as a server error.
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server(
                            kind = "empty_response",
                            message = "Server returned empty response",
                            httpStatus = status,
                        ),
                    )
                } else {
                    // Decode errors are caught here so a 2xx with a malformed body becomes a
                    // Server error that keeps the status, not a Network error from the outer
                    // catch.
                    try {
                        val decoded = json.decodeFromString<NotificationChannelResponse>(body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        // Rethrown so coroutine cancellation propagates instead of becoming a
                        // decode failure; the outer catch-all would otherwise absorb it.
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                kind = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpStatus = status,
                            ),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Must stay the first catch: the Throwable catch below would otherwise turn
            // cancellation into a failed Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", exception = e))
        } catch (e: IOException) {
            // Low-level I/O failures.
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    kind = "network_error",
                    message = e.message ?: "Network I/O error",
                    exception = e,
                ),
            )
        } catch (e: Throwable) {
            // Anything else, Errors included, still ends as a failed Result, so callers never see
            // this method throw except on cancellation.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e),
            )
        }
    }
}
