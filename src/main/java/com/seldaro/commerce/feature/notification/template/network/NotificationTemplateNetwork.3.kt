package com.seldaro.commerce.feature.notification.template.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.notification.template.network.NotificationTemplateRenderResponse
import com.seldaro.core.feature.notification.template.network.PreviewNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.RenderNotificationTemplateRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

public class NotificationTemplateNetwork :
    BaseNetwork(),
    INotificationTemplateNetwork {
    public companion object {
        public fun shared(): NotificationTemplateNetwork = SeldaroKoin.get<NotificationTemplateNetwork>()
    }

    /**
     * Calls onResult once, with null on a blank body, a non-success status, a request or decode
     * error. On cancellation it rethrows without calling onResult.
     */
    override suspend fun render(
        request: RenderNotificationTemplateRequest,
        onResult: (NotificationTemplateRenderResponse?) -> Unit,
    ) {
        try {
            val key = IdempotencyKey.fresh()
            val statement = seldaroClient.post(url("render")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val payload = statement.bodyAsText()
            // This check runs before the status check, so a blank body gives null whatever the
            // HTTP status is.
            if (payload.isBlank()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "render: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("NotificationTemplateNetwork", "render: success")
            if (!statement.status.isSuccess()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "render: HTTP ${statement.status.value}")
                onResult(null)
                return
            }
            // If decoding fails, the throw is caught below and onResult gets null.
            onResult(getDecoder().decodeFromString(payload))
        } catch (throwable: Throwable) {
            // Cancellation is rethrown so the calling coroutine stops, instead of being logged and
            // reported as a null result.
            if (throwable is CancellationException) throw throwable
            SeldaroLogger.e("NotificationTemplateNetwork", "render failed", throwable)
            onResult(null)
        }
    }

    /**
     * Follows the same contract as render. It only differs in the "preview" path and the request
     * type.
     */
    override suspend fun preview(
        request: PreviewNotificationTemplateRequest,
        onResult: (NotificationTemplateRenderResponse?) -> Unit,
    ) {
        try {
            val key = IdempotencyKey.fresh()
            val statement = seldaroClient.post(url("preview")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val payload = statement.bodyAsText()
            if (payload.isBlank()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "preview: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("NotificationTemplateNetwork", "preview: success")
            if (!statement.status.isSuccess()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "preview: HTTP ${statement.status.value}")
                onResult(null)
                return
            }
            onResult(getDecoder().decodeFromString(payload))
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            SeldaroLogger.e("NotificationTemplateNetwork", "preview failed", throwable)
            onResult(null)
        }
    }

}
