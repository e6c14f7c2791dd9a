package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.preferences.network.NotificationPreferencesResponse
import com.seldaro.core.feature.notification.preferences.network.RetrieveNotificationPreferencesRequest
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
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

public class NotificationPreferencesNetwork : INotificationPreferencesNetwork {
    private val json: Json = AppJson.json

    public companion object {
        /**
         * Singleton access via the app-wide Koin.
         */
        public fun shared(): NotificationPreferencesNetwork =
            KoinPlatform.getKoin().get<NotificationPreferencesNetwork>()
    }

    override suspend fun retrievePreferencesAsync(userId: String): Result<NotificationPreferencesResponse> {
        val tag = "NotificationPreferencesNetwork"
        val operation = "retrievePreferences"
        // Each call gets its own key, created once and reused for this request only.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val statement = seldaroClient.preparePost(apiUrl("RETRIEVE_PREFERENCES")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)

                setBody(RetrieveNotificationPreferencesRequest(userId))
            }
            val response = statement.execute()
            val statusCode = response.status.value

            // The body is read before the status check so both branches can use it; a read failure
            // returns from the whole function early.
            val responseText = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }

            when {
                response.status.isSuccess() -> {
                    // A blank 2xx body gets its own empty_response error rather than the
                    // decode_error the parser would otherwise produce.
                    if (responseText.isBlank()) {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        return Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                statusCode = statusCode
                            )
                        )
                    }
                    try {
                        val responseModel = json.decodeFromString(
                            NotificationPreferencesResponse.serializer(),
                            responseText
                        )
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(responseModel)
                    } catch (cause: kotlinx.coroutines.CancellationException) {
                        throw cause
                    } catch (cause: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${cause.message}", cause)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${cause.message}",
                                statusCode = statusCode
                            )
                        )
                    }
                }

                else -> {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, responseText))
                }
            }
        } catch (cause: kotlinx.coroutines.CancellationException) {
            throw cause
        } catch (cause: ResponseException) {
            Result.failure(apiErrorForResponseException(cause, tag, operation))
        } catch (cause: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${cause.message}", cause)
            Result.failure(ApiError.Timeout(cause = cause, message = cause.message ?: "Request timed out"))
        } catch (cause: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${cause.message}", cause)
            Result.failure(ApiError.Network(code = "network_error", message = cause.message ?: "Network I/O error", cause = cause))
        } catch (cause: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${cause.message}", cause)
            Result.failure(ApiError.Network(code = "network_error", message = cause.message ?: "Network request failed", cause = cause))
        }
    }
}
