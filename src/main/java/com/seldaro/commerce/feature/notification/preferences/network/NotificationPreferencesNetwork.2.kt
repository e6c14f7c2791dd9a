package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.feature.notification.preferences.network.CreateNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.NotificationChannelResponse
import com.seldaro.core.feature.notification.preferences.network.NotificationPreferencesResponse
import com.seldaro.core.feature.notification.preferences.network.UpdateNotificationChannelRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

// Calls run on the class scope and report their result through a callback; null stands for a
// blank body, a failed status or an error.
class NotificationPreferencesNetwork : INotificationPreferencesNetwork {

    val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed call from cancelling the other calls on this scope. Callbacks
     * run on a Dispatchers.Default thread, so callers must switch threads before touching UI
     * state.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("NotificationPreferencesNetwork")
    )

    companion object {
        // Resolves the instance from Koin, so a NotificationPreferencesNetwork binding must be
        // registered first; otherwise Koin throws.
        fun shared(): NotificationPreferencesNetwork =
            KoinPlatform.getKoin().get<NotificationPreferencesNetwork>()
    }

    override fun retrievePreferences(userId: String, onResult: (NotificationPreferencesResponse?) -> Unit) {
        scope.launch {
            try {
                val response = seldaroClient.get(apiUrl("GET_PREFERENCES")) {
                    parameter("userId", userId)
                }
                val body = response.bodyAsText()

                // The blank body check runs before the status check, so a failed status with an
                // empty body is logged as a null response rather than as an HTTP error.
                if (body.isBlank()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "retrievePreferences: null response")
                    onResult(null)
                    return@launch
                }

                SeldaroLogger.d("NotificationPreferencesNetwork", "retrievePreferences: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "retrievePreferences: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // Decoding into a nullable type turns a literal JSON null body into a null result;
                // a malformed body throws and ends in the catch below.
                onResult(json.decodeFromString<NotificationPreferencesResponse?>(body))
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine stops as cancelled instead of
                // reporting null through onResult like an ordinary error.
                if (e is kotlinx.coroutines.CancellationException) throw e
                SeldaroLogger.e("NotificationPreferencesNetwork", "retrievePreferences failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    override fun createChannel(request: CreateNotificationChannelRequest, onResult: (NotificationChannelResponse?) -> Unit) {
        scope.launch {
            try {
                // A new key is made on every call, so two calls with an identical request carry
                // different keys.
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(apiUrl("CREATE_CHANNEL"))
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val body = response.bodyAsText()

                if (body.isBlank()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "createChannel: null response")
                    onResult(null)
                    return@launch
                }

                SeldaroLogger.d("NotificationPreferencesNetwork", "createChannel: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "createChannel: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                onResult(json.decodeFromString<NotificationChannelResponse?>(body))
            } catch (e: Throwable) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                SeldaroLogger.e("NotificationPreferencesNetwork", "createChannel failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    override fun updateChannel(request: UpdateNotificationChannelRequest, onResult: (NotificationChannelResponse?) -> Unit) {
        scope.launch {
            try {
                // A new key is made on every call, so two calls with an identical request carry
                // different keys.
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(apiUrl("UPDATE_CHANNEL"))
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val body = response.bodyAsText()

                if (body.isBlank()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "updateChannel: null response")
                    onResult(null)
                    return@launch
                }

                SeldaroLogger.d("NotificationPreferencesNetwork", "updateChannel: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("NotificationPreferencesNetwork", "updateChannel: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                onResult(json.decodeFromString<NotificationChannelResponse?>(body))
            } catch (e: Throwable) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                SeldaroLogger.e("NotificationPreferencesNetwork", "updateChannel failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

}
