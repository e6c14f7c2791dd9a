package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.preferences.network.NotificationPreferencesResponse
import com.seldaro.core.feature.notification.preferences.network.UpdateNotificationPreferencesRequest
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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class NotificationPreferencesNetwork : INotificationPreferencesNetwork {
    val json: Json = AppJson.json

    override suspend fun updatePreferencesAsync(
        request: UpdateNotificationPreferencesRequest
    ): Result<NotificationPreferencesResponse> {
        // One key per call, sent with this POST; a second call to this method gets a new key, so
        // the server cannot treat the two as the same update.
        val idempotencyKey = IdempotencyKey.fresh()
        val op = "updatePreferences"
        return try {
            val response =
                seldaroClient.post(apiUrl("UPDATE_PREFERENCES")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body; a failed read returns its own failure.
            val body = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with a blank body is a Server failure that keeps the status.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // Decode failures of a 2xx body are reported as server errors, not network errors.
            try {
                val decoded = json.decodeFromString<NotificationPreferencesResponse>(body)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        private const val TAG = "NotificationPreferencesNetwork"

        /**
         * Looks up Koin on every call; Koin must be started with this class registered.
         */
        fun shared(): NotificationPreferencesNetwork =
            KoinPlatform.getKoin().get<NotificationPreferencesNetwork>()
    }
}
