/*
 * Posts a bulk notification request as JSON to the configured business notification endpoint and
 * hands the outcome to onResult. A blank body, a non-success status or any thrown error is
 * reported as null. Otherwise the body is decoded into a nullable response.
 */
package com.seldaro.commerce.feature.notification.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.notification.network.SendBulkNotificationRequest
import com.seldaro.core.feature.notification.network.SendNotificationResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.nullable

/**
 * Sends a notification to all recipients through the business notification
 * endpoint and reports the decoded response, or null on any failure.
 */
suspend fun NotificationNetwork.sendToAll(
    request: SendBulkNotificationRequest,
    onResult: (SendNotificationResponse?) -> Unit
) {
    val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/notification/",
        "SEND_BUSINESS_NOTIFICATION"
    )
    try {
        // A new key is made on every call, so two calls never share one.
        val idempotencyKey = IdempotencyKey.fresh()
        val response: HttpResponse = seldaroClient.post {
            method = HttpMethod.Post
            url(endPoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val raw = response.bodyAsText()
        // The body is checked before the status, so an error response with an empty body is logged
        // as a missing payload, not by its HTTP code.
        if (raw.isBlank()) {
            SeldaroLogger.e("NotificationNetwork", "sendToAll: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("NotificationNetwork", "sendToAll: success")
        // For example, a 404 with a non-blank body ends here with null.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("NotificationNetwork", "sendToAll: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // The nullable serializer turns a literal JSON null body into a null result, and a
        // malformed body throws into the catch below.
        onResult(json.decodeFromString(SendNotificationResponse.serializer().nullable, raw))
    } catch (err: Throwable) {
        // Cancellation is rethrown so the coroutine still stops instead of being reported as a
        // failed send.
        if (err is CancellationException) throw err
        SeldaroLogger.e("NotificationNetwork", "sendToAll failed: ${err.message}", err)
        onResult(null)
    }
}
