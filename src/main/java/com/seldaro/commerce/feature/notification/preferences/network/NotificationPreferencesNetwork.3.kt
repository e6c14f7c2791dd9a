package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.notification.preferences.network.DeleteNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.NotificationChannelListResponse
import com.seldaro.core.feature.notification.preferences.network.NotificationChannelResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

class NotificationPreferencesNetwork : INotificationPreferencesNetwork {

    val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed request from cancelling the scope and the other requests in
     * flight. Uncaught errors go to the logging handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(
            "NotificationPreferencesNetwork"
        )
    )

    override fun retrieveChannels(
        businessId: String,
        type: String,
        onResult: (NotificationChannelListResponse) -> Unit
    ) {
        // onResult runs on a Dispatchers.Default thread, not the main thread, so callers must
        // switch threads before touching UI.
        scope.launch { retrieveChannelsCoroutine(businessId, type, onResult) }
    }

    private suspend fun retrieveChannelsCoroutine(
        businessId: String,
        type: String,
        onResult: (NotificationChannelListResponse) -> Unit
    ) {

        try {

            val responseText = onPostNotification(
                url = apiUrl("RETRIEVE_CHANNELS"),
                request = RetrieveNotificationChannelRequest(type, businessId),
                traceTag = "retrieveChannels"
            )

            // Every path calls onResult exactly once. A missing response or any failure yields an
            // empty NotificationChannelListResponse, never null.
            if (responseText == null) {

                SeldaroLogger.e("NotificationPreferencesNetwork", "retrieveChannels: null response")
                onResult(NotificationChannelListResponse())

            } else {

                SeldaroLogger.d("NotificationPreferencesNetwork", "retrieveChannels: success")

                val serializer = NotificationChannelListResponse.serializer()
                val decoded = json.decodeFromString(serializer, responseText)
                onResult(decoded)
            }

        } catch (e: Throwable) {

            // Cancellation is rethrown rather than reported, so a cancelled request never calls
            // onResult.
            if (e is CancellationException) throw e

            SeldaroLogger.e("NotificationPreferencesNetwork", "retrieveChannels failed: ${e.message}", e)
            onResult(NotificationChannelListResponse())
        }
    }

    /**
     * Deletes a channel registration.
     *
     * POSTs the request to the DELETE_CHANNEL endpoint. On a blank response, a non-success
     * status or any exception, [onResult] is called with null.
     */
    override fun deleteChannel(
        request: DeleteNotificationChannelRequest,
        onResult: (NotificationChannelResponse?) -> Unit
    ) {
        scope.launch {
            try {
                // Every DELETE_CHANNEL POST carries a fresh Idempotency-Key.
                val key = IdempotencyKey.fresh()
                // The request body is serialized as JSON, so contentType must be set before
                // setBody.
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(apiUrl("DELETE_CHANNEL"))
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }

                val responseText = response.bodyAsText()

                // A blank body is rejected before the status is read, so an empty error response
                // is also reported as null.
                if (responseText.isBlank()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "deleteChannel: null response")
                    onResult(null)
                    return@launch
                }

                SeldaroLogger.d("NotificationPreferencesNetwork", "deleteChannel: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "deleteChannel: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // The nullable serializer lets a literal JSON null body decode to null instead of
                // throwing.
                val decoded = json.decodeFromString(
                    NotificationChannelResponse.serializer().nullable,
                    responseText
                )
                onResult(decoded)

            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine can stop. Every other failure still
                // ends in exactly one onResult(null).
                if (e is CancellationException) throw e
                SeldaroLogger.e("NotificationPreferencesNetwork", "deleteChannel failed: ${e.message}", e)
                onResult(null)
            }
        }
    }
    companion object {
        fun shared(): NotificationPreferencesNetwork =
            SeldaroKoin.get()
    }
}
