package com.seldaro.commerce.feature.notification.template.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.template.network.NotificationTemplateListResponse
import com.seldaro.core.feature.notification.template.network.RetrieveNotificationTemplateRequest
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

public class NotificationTemplateNetwork : BaseNetwork(), INotificationTemplateNetwork {

    companion object {
        /**
         * This needs Koin to be started with a binding for this class.
         */
        fun shared(): NotificationTemplateNetwork =
            KoinPlatform.getKoin().get()
    }

    /** Posts the request to the 'retrieve' action and decodes the returned template list. */
    override suspend fun retrieveAsync(
        request: RetrieveNotificationTemplateRequest?,
    ): Result<NotificationTemplateListResponse> {
        // A new key is generated on every call, so calling this again is a separate request to the
        // server rather than a replay of an earlier one.
        val key = IdempotencyKey.fresh()
        val method = "retrieve"
        val tag = "NotificationTemplateNetwork"
        val json = decoder
        return try {
            val response = seldaroClient.post(url(method)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val code = response.status.value
            // The body is read before the status check so that error responses can be mapped from
            // their body. A failed read returns that failure unchanged.
            val bodyResult = readCappedResponseBody(response, tag, method)
            val bodyText = bodyResult.getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, bodyText))
            }
            // A blank 2xx body is reported as empty_response rather than being handed to the
            // decoder.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = code,
                    ),
                )
            }
            // A 2xx whose body is the wrong shape is a decode failure, not a thrown
            // exception — so it cannot escape as an uncaught / crashing failure.
            try {
                val parsed = json.decodeFromString(NotificationTemplateListResponse.serializer(), bodyText)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        statusCode = code,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e // never swallow cooperative cancellation
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

}
