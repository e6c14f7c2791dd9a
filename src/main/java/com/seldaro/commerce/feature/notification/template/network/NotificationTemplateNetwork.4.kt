package com.seldaro.commerce.feature.notification.template.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.template.network.CreateNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.NotificationTemplateResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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

public class NotificationTemplateNetwork : BaseNetwork(), INotificationTemplateNetwork {

    public companion object {
        public fun shared(): NotificationTemplateNetwork =
            SeldaroKoin.koin.get()
    }

    public override suspend fun createAsync(request: CreateNotificationTemplateRequest?,): Result<NotificationTemplateResponse> {
        val action = "create"
        // A fresh key is made on each call, so two calls to createAsync are two separate creates
        // to the server.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationTemplateNetwork"
        val decoder = getDecoder()
        var lastStatusCode = 0
        var lastBody: String? = null
        return try {
            val response = getSeldaroClient().post(url(action)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            lastStatusCode = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, action)
            // A failed capped read returns from createAsync at once, before the status is checked.
            lastBody = bodyResult.getOrElse { return Result.failure(it) }
            if (response.status.isSuccess()) {
                // A 2xx reply with a blank body fails as "empty_response" instead of reaching the
                // decoder.
                if (lastBody.isNullOrBlank()) { SeldaroLogger.e(tag, "$action: blank response body"); return Result.failure(ApiError.Server("empty_response", "Server returned empty response", lastStatusCode)) }
                // Decode failures keep the HTTP status, so a 200 with a bad body still reports
                // 200.
                try { val r = decoder.decodeFromString(NotificationTemplateResponse.serializer(), lastBody!!); SeldaroLogger.d(tag, "$action: success"); Result.success(r) } catch (c: CancellationException) { throw c } catch (e: Exception) { SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e); Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", lastStatusCode)) }
            } else {
                SeldaroLogger.e(tag, "$action: HTTP error ($lastStatusCode)"); Result.failure(apiErrorForErrorBody(lastStatusCode, lastBody)); }
        } catch (c: CancellationException) { throw c } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e); Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e); Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${e.message}", e); Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

}
