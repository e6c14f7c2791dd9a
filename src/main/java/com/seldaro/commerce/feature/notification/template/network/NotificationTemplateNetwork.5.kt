package com.seldaro.commerce.feature.notification.template.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.template.network.NotificationTemplateResponse
import com.seldaro.core.feature.notification.template.network.UpdateNotificationTemplateRequest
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
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import org.koin.mp.KoinPlatform

public class NotificationTemplateNetwork : BaseNetwork(),
    INotificationTemplateNetwork {

    // -- Async service call (update) -----------------------------------------

    override suspend fun updateAsync(
        request: UpdateNotificationTemplateRequest,
    ): Result<NotificationTemplateResponse> {
        val action = "update"
        val tag = "NotificationTemplateNetwork"
        // One key per call, created before the request, so every send of this update carries the
        // same Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        return try {
            val client = seldaroClient
            val requestUrl = url(action)
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(requestUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val code = response.status.value
            // The body is read before the status check so that both decoding and error mapping use
            // the same capped text; a read failure is returned unchanged.
            val bodyText = response.readCappedResponseBody(tag, action).getOrElse {
                return Result.failure(it)
            }

            if (response.status.isSuccess()) {
                // A 2xx with a blank body is a failure ("empty_response") rather than a decode
                // attempt on empty input.
                if (bodyText.isBlank()) {
                    SeldaroLogger.e(tag, "$action: blank response body")
                    Result.failure(
                        ApiError.Server(
                            errorCode = "empty_response",
                            message = "Server returned empty response",
                            statusCode = code
                        )
                    )
                } else {
                    try {
                        val decoded = json.decodeFromString<NotificationTemplateResponse>(bodyText)
                        SeldaroLogger.d(tag, "$action: success")
                        Result.success(decoded)
                    } catch (cause: CancellationException) {
                        // Rethrow cancellation so the caller's coroutine stops instead of getting
                        // a decode failure; this catch must stay ahead of the Exception catch.
                        throw cause
                    } catch (cause: Exception) {
                        SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${cause.message}", cause)
                        Result.failure(
                            ApiError.Server(
                                errorCode = "decode_error",
                                message = "Response could not be decoded: ${cause.message}",
                                statusCode = code
                            )
                        )
                    }
                }
            } else {
                SeldaroLogger.e(tag, "$action: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, bodyText))
            }
        } catch (cause: CancellationException) {
            // Cancellation must propagate rather than become a failure Result, so it is caught
            // before every broader type below.
            throw cause
        } catch (cause: ResponseException) {
            Result.failure(apiErrorForResponseException(cause, tag, action))
        } catch (cause: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${cause.message}", cause)
            Result.failure(
                ApiError.Timeout(
                    message = cause.message ?: "Request timed out",
                    cause = cause
                )
            )
        } catch (cause: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${cause.message}", cause)
            Result.failure(
                ApiError.Network(
                    errorCode = "network_error",
                    message = cause.message ?: "Network I/O error",
                    cause = cause
                )
            )
        } catch (cause: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${cause.message}", cause)
            Result.failure(
                ApiError.Network(
                    errorCode = "network_error",
                    message = cause.message ?: "Network request failed",
                    cause = cause
                )
            )
        }
    }

    public companion object {
        /**
         * Resolved from the global Koin container on each call, so a NotificationTemplateNetwork
         * definition must be registered first.
         */
        public fun shared(): NotificationTemplateNetwork = KoinPlatform.getKoin().get<NotificationTemplateNetwork>()
    }
}
