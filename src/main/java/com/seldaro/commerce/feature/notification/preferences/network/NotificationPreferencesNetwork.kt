package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.notification.preferences.network.CreateNotificationPreferencesRequest
import com.seldaro.core.feature.notification.preferences.network.NotificationPreferencesResponse
import com.seldaro.core.feature.notification.preferences.network.UpdateNotificationPreferencesRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class NotificationPreferencesNetwork() : INotificationPreferencesNetwork {

    companion object {
        private const val TAG = "NotificationPreferencesNetwork"
        fun shared(): NotificationPreferencesNetwork = KoinPlatform.getKoin().get()
    }
    val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed request from cancelling the others. Callbacks run on a
     * Dispatchers.Default thread, so callers must switch threads before touching UI state.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    private fun apiUrl(action: String) = SeldaroConfig.shared().getRestApiEndPointFor("/api/notification/preferences/", action)

    override fun createPreferences(request : CreateNotificationPreferencesRequest, onResult: (NotificationPreferencesResponse?) -> Unit) {
        scope.launch {
            try {
                // A new key is made on every call, so calling this method again is a separate
                // request. Only a resend of this same request carries the same key.
                val key = IdempotencyKey.fresh()
                val endpoint = apiUrl("CREATE_PREFERENCES")
                val response: HttpResponse = seldaroClient.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val raw = response.bodyAsText()
                // A blank body gives null before the status is checked, so an empty 2xx reply also
                // reports null.
                if (raw.isBlank()) {
                    SeldaroLogger.e(TAG, "createPreferences: null response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "createPreferences: success")
                // A non-2xx reply with a body is never decoded, and the caller gets null.
                val parsed = if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "createPreferences: HTTP ${response.status.value}")
                    null
                } else {
                    json.decodeFromString<NotificationPreferencesResponse?>(raw)
                }
                onResult(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "createPreferences failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    override fun updatePreferences(request : UpdateNotificationPreferencesRequest, onResult: (NotificationPreferencesResponse?) -> Unit) {
        scope.launch {
            try {
                val key = IdempotencyKey.fresh()
                val endpoint = apiUrl("UPDATE_PREFERENCES")
                val response: HttpResponse = seldaroClient.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val raw = response.bodyAsText()
                if (raw.isBlank()) {
                    SeldaroLogger.e(TAG, "updatePreferences: null response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "updatePreferences: success")
                val parsed = if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "updatePreferences: HTTP ${response.status.value}")
                    null
                } else {
                    json.decodeFromString<NotificationPreferencesResponse?>(raw)
                }
                onResult(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "updatePreferences failed: ${e.message}", e)
                onResult(null)
            }
        }
    }
}
