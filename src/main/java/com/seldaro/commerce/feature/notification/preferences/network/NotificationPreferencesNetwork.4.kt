package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.preferences.network.CreateNotificationPreferencesRequest
import com.seldaro.core.feature.notification.preferences.network.NotificationPreferencesResponse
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

class NotificationPreferencesNetwork : INotificationPreferencesNetwork {

    companion object {
        // Resolves the shared instance from the root Koin scope.
        fun shared(): NotificationPreferencesNetwork = KoinPlatform.getKoin().get<NotificationPreferencesNetwork>()
    }

    val json: Json = AppJson.json

    // Sends the create request, reads the capped body and maps each outcome to a Result.
    override suspend fun createPreferencesAsync(
        request: CreateNotificationPreferencesRequest,
    ): Result<NotificationPreferencesResponse> {
        // One key per call, sent on this request only, so the server can recognise a replay of it;
        // a later call gets a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationPreferencesNetwork"
        val op = "createPreferences"
        return try {
            val response = seldaroClient.post(apiUrl("CREATE_PREFERENCES")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // content; a failed read returns its own failure.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body is reported as a server error rather than passed to the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }
            // The inner try keeps decode failures of a 2xx body apart from transport errors and
            // keeps the HTTP status.
            try {
                val decoded = json.decodeFromString(NotificationPreferencesResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

}
