/*
 * Posts an accept-connection request as JSON to the notification REST endpoint and passes the
 * decoded response, or null, to onResult. The endpoint is resolved before the try block, so a
 * failure there reaches the caller instead of the callback. A blank body, a non-success status, a
 * transport error or a decode error each becomes a null result. Coroutine cancellation is rethrown
 * instead.
 */
package com.seldaro.commerce.feature.notification.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.notification.network.AcceptConnectionRequest
import com.seldaro.core.feature.notification.network.AcceptConnectionResponse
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

internal suspend inline fun NotificationNetwork.acceptConnectionRequest(
    request: AcceptConnectionRequest,
    crossinline onResult: (AcceptConnectionResponse?) -> Unit,
) {
    val endpoint = SeldaroConfig.shared()
        .getRestApiEndPointFor("/api/notification/", "ACCEPT_CONNECTION_REQUEST")
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(endpoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val payload = response.bodyAsText()
        // This check runs before the status check, so an error response with an empty body is
        // logged under this message rather than its HTTP code.
        if (payload.isBlank()) {
            SeldaroLogger.e("NotificationNetwork", "acceptConnectionRequest: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("NotificationNetwork", "acceptConnectionRequest: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("NotificationNetwork", "acceptConnectionRequest: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // The nullable serializer turns a literal JSON null body into a null result instead of a
        // decode error.
        onResult(json.decodeFromString(AcceptConnectionResponse.serializer().nullable, payload))
    } catch (e: CancellationException) {
        // Rethrowing lets cancellation of the calling coroutine propagate instead of being
        // reported as a null result.
        throw e
    } catch (e: Throwable) {
        SeldaroLogger.e("NotificationNetwork", "acceptConnectionRequest failed: ${e.message}", e)
        onResult(null)
    }
}
