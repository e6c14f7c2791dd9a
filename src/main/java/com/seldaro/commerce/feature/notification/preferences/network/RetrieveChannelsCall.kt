/*
 * Posts a request for a business's notification channels to the RETRIEVE_CHANNELS endpoint and
 * reports the decoded list through onResult. It runs as a suspend extension on
 * NotificationPreferencesNetwork, using that class's apiUrl and json members with the shared
 * seldaroClient.
 */
package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.feature.notification.preferences.network.NotificationChannelListResponse
import com.seldaro.core.feature.notification.preferences.network.RetrieveNotificationChannelsRequest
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

/**
 * The live `retrieveChannels` call.
 *
 * The body carries `businessId` plus the `type` filter. A blank body, a non-success status or
 * any failure other than cancellation folds to `null`.
 */
internal suspend fun NotificationPreferencesNetwork.retrieveChannelsCall(
    businessId: String,
    type: String,
    onResult: (NotificationChannelListResponse?) -> Unit
) {
    try {
        val request = RetrieveNotificationChannelsRequest(businessId, type)
        // IdempotencyKey.fresh() is called once per invocation, and its value goes out in the
        // Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(apiUrl("RETRIEVE_CHANNELS")) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val text = response.bodyAsText()
        // The blank check runs before the status check, so an error response with an empty body is
        // logged as a null response, not by its HTTP code.
        if (text.isBlank()) {
            SeldaroLogger.e("NotificationPreferencesNetwork", "retrieveChannels: null response")
            onResult(null)
            return
        }
        SeldaroLogger.d("NotificationPreferencesNetwork", "retrieveChannels: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("NotificationPreferencesNetwork", "retrieveChannels: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // The nullable serializer lets a body of literal JSON null reach onResult as null, while
        // malformed JSON throws and is handled in the catch below.
        onResult(json.decodeFromString(NotificationChannelListResponse.serializer().nullable, text))
    } catch (e: Throwable) {
        // Cancellation is rethrown rather than folded to null, so the enclosing coroutine still
        // stops.
        if (e is CancellationException) throw e
        SeldaroLogger.e("NotificationPreferencesNetwork", "retrieveChannels failed: ${e.message}", e)
        onResult(null)
    }
}
