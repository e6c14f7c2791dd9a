/*
 * Sends a notification-config retrieve call as a JSON POST carrying an idempotency key, and
 * reports the outcome through a callback rather than a return value. The body is checked for
 * blankness, then the HTTP status, before it is decoded. Each failing path logs and hands null to
 * onResult, while coroutine cancellation is rethrown instead of being reported.
 */
package com.seldaro.commerce.feature.notification.config.network

import com.seldaro.core.feature.notification.config.network.NotificationConfigListResponse
import com.seldaro.core.feature.notification.config.network.RetrieveNotificationConfigRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

// Posts a retrieve request and reports the parsed list, or null on any failure.
suspend fun NotificationConfigNetwork.retrieveNotificationConfig(businessId: String, provider: String, onResult: (NotificationConfigListResponse?) -> Unit) {
    try {
        val request = RetrieveNotificationConfigRequest(businessId, provider)
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(configUrl("retrieve")) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(json.encodeToString(RetrieveNotificationConfigRequest.serializer(), request))
        }
        val body = response.bodyAsText()
        // A blank body, such as an empty reply, yields null here before the status is even
        // examined.
        if (body.isBlank()) {
            SeldaroLogger.e("NotificationConfigNetwork", "retrieve: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("NotificationConfigNetwork", "retrieve: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("NotificationConfigNetwork", "retrieve: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // With the nullable serializer, a body consisting of the JSON literal null decodes to
        // null, and malformed JSON throws into the catch below.
        onResult(json.decodeFromString(NotificationConfigListResponse.serializer().nullable, body))
    } catch (e: Throwable) {
        // Rethrowing lets the calling coroutine stop, whereas swallowing cancellation would report
        // null and keep running.
        if (e is CancellationException) throw e
        SeldaroLogger.e("NotificationConfigNetwork", "retrieve failed: ${e.message}", e)
        onResult(null)
    }
}
