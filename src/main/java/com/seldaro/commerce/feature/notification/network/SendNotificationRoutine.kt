/*
 * Sends one notification with a single POST and hands the result to onResult rather than returning
 * it. The request is serialized as JSON and carries an Idempotency-Key header created for this
 * call. The response body is read as text first, then the status is checked, and then the body is
 * decoded. onResult receives null for a blank body, a non-success status or any thrown error,
 * while cancellation is rethrown.
 */
package com.seldaro.commerce.feature.notification.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.notification.network.SendNotificationRequest
import com.seldaro.core.feature.notification.network.SendNotificationResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

/**
 * Sends a notification.
 * POSTs to the SEND_NOTIFICATION endpoint with a fresh Idempotency-Key and
 * passes the decoded response, or null on any failure, to [onResult].
 */
internal suspend fun NotificationNetwork.sendNotificationRoutine(
    request: SendNotificationRequest,
    onResult: (SendNotificationResponse?) -> Unit,
) {
    try {
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/notification/", "SEND_NOTIFICATION")
        // A new key is generated on each invocation, so two calls with the same request carry
        // different keys.
        val idempotencyKey = IdempotencyKey.fresh()

        val statement: HttpStatement = seldaroClient.preparePost(url) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }

        val httpResponse = statement.execute()
        val bodyText = httpResponse.bodyAsText()
        if (bodyText.isBlank()) {
            SeldaroLogger.e("NotificationNetwork", "send: null response or payload")
            onResult(null)
            return
        }

        SeldaroLogger.d("NotificationNetwork", "send: success")
        // This check is reached only when the body is non-blank, so an error status is logged here
        // only when the server sent content.
        if (!httpResponse.status.isSuccess()) {
            SeldaroLogger.e("NotificationNetwork", "send: HTTP ${httpResponse.status.value}")
            onResult(null)
            return
        }
        // Malformed JSON throws here and is handled by the Throwable catch, which also passes
        // null.
        onResult(json.decodeFromString(SendNotificationResponse.serializer().nullable, bodyText))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        SeldaroLogger.e("NotificationNetwork", "send failed: ${e.message}", e)
        onResult(null)
    }
}
