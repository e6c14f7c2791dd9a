/*
 * Sends a notification retrieve request and delivers the decoded NotificationRetrieveResponse, or
 * null, through onResult, in the same steps as acceptConnectionRequest. Each call attaches a key
 * from IdempotencyKey.fresh() and reads the body as text. The shared json instance decodes the
 * body only when it is non-blank and the status is 2xx.
 */
package com.seldaro.commerce.feature.notification.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.notification.network.NotificationRetrieveRequest
import com.seldaro.core.feature.notification.network.NotificationRetrieveResponse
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

internal suspend inline fun NotificationNetwork.retrieve(
    request: NotificationRetrieveRequest,
    crossinline onResult: (NotificationRetrieveResponse?) -> Unit,
) {
    val endpoint = SeldaroConfig.shared()
        .getRestApiEndPointFor("/api/notification/", "RETRIEVE_NOTIFICATION")
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(endpoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val payload = response.bodyAsText()
        if (payload.isBlank()) {
            SeldaroLogger.e("NotificationNetwork", "retrieve: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("NotificationNetwork", "retrieve: success")
        // isSuccess accepts only codes 200 to 299, so a 404 with a JSON error body is logged with
        // its code and yields null.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("NotificationNetwork", "retrieve: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        onResult(json.decodeFromString(NotificationRetrieveResponse.serializer().nullable, payload))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Any other throwable, including a serialization failure from the decode step, is logged
        // with its stack trace and mapped to null.
        SeldaroLogger.e("NotificationNetwork", "retrieve failed: ${e.message}", e)
        onResult(null)
    }
}
