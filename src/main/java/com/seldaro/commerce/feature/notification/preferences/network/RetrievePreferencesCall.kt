/*
 * Posts a user id to the RETRIEVE_PREFERENCES endpoint and passes the decoded preferences to
 * onResult. It runs as a suspend extension on NotificationPreferencesNetwork, relying on its
 * apiUrl and json members and the shared seldaroClient, and follows the same steps as the channel
 * lookup.
 */
package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.feature.notification.preferences.network.NotificationPreferencesResponse
import com.seldaro.core.feature.notification.preferences.network.RetrieveNotificationPreferencesRequest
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
 * The live `retrievePreferences` call.
 *
 * The body carries a single `userId`. A blank body, a non-success status or any failure other
 * than cancellation folds to `null`.
 */
internal suspend fun NotificationPreferencesNetwork.retrievePreferencesCall(
    userId: String,
    onResult: (NotificationPreferencesResponse?) -> Unit
) {
    try {
        val request = RetrieveNotificationPreferencesRequest(userId)
        // fresh() is called on each invocation, and that key is sent in the Idempotency-Key
        // header.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(apiUrl("RETRIEVE_PREFERENCES")) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val text = response.bodyAsText()
        // Blankness is tested before the status, so an empty error body is reported as a null
        // response rather than as an HTTP code.
        if (text.isBlank()) {
            SeldaroLogger.e("NotificationPreferencesNetwork", "retrievePreferences: null response")
            onResult(null)
            return
        }
        SeldaroLogger.d("NotificationPreferencesNetwork", "retrievePreferences: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("NotificationPreferencesNetwork", "retrievePreferences: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // Decoding with the nullable serializer turns a literal JSON null body into a null result;
        // a body that does not parse throws and is caught below.
        onResult(json.decodeFromString(NotificationPreferencesResponse.serializer().nullable, text))
    } catch (e: Throwable) {
        // Only cancellation escapes, so the calling coroutine can still be cancelled.
        if (e is CancellationException) throw e
        SeldaroLogger.e("NotificationPreferencesNetwork", "retrievePreferences failed: ${e.message}", e)
        onResult(null)
    }
}
