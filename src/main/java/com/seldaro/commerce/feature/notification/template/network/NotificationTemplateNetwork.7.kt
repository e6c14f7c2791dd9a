package com.seldaro.commerce.feature.notification.template.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.template.network.DeleteNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.NotificationTemplateResponse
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
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class NotificationTemplateNetwork : BaseNetwork(), INotificationTemplateNetwork {

    companion object {

        /**
         * Requires Koin to be started with this class registered. Otherwise the lookup throws.
         */
        fun shared(): NotificationTemplateNetwork {
            return KoinPlatform.getKoin().get<NotificationTemplateNetwork>()
        }

    }

    override suspend fun deleteAsync(
        request: DeleteNotificationTemplateRequest
    ): Result<NotificationTemplateResponse> {

        // A new key is made on every call, so calling deleteAsync again with the same request is
        // not deduplicated against the earlier attempt.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationTemplateNetwork"
        val operation = "delete"
        val json = decoder

        return try {
            val client = seldaroClient
            val endpoint = url("delete")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body. A failed read is returned as it is.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with no body is reported as a server error that keeps the HTTP status, not as
            // a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }

            try {
                val decoded = json.decodeFromString<NotificationTemplateResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${error.message}", error)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${error.message}", status)
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ResponseException) {
            Result.failure(apiErrorForResponseException(error, tag, operation))
        } catch (error: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${error.message}", error)
            Result.failure(
                ApiError.Timeout(message = error.message ?: "Request timed out", cause = error)
            )
        } catch (error: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${error.message}", error)
            Result.failure(
                ApiError.Network("network_error", error.message ?: "Network I/O error", error)
            )
        } catch (error: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${error.message}", error)
            Result.failure(
                ApiError.Network("network_error", error.message ?: "Network request failed", error)
            )
        }
    }

}
