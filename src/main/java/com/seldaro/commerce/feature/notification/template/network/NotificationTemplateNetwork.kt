package com.seldaro.commerce.feature.notification.template.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.notification.template.network.CreateNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.NotificationTemplateResponse
import com.seldaro.core.feature.notification.template.network.UpdateNotificationTemplateRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

/**
 * Posts JSON to the notification template endpoints. Every failure (blank body, non-2xx status,
 * exception) is reported to onResult as null.
 */
class NotificationTemplateNetwork : BaseNetwork(), INotificationTemplateNetwork {

    companion object {
        private val TAG = "NotificationTemplateNetwork"
        private const val BASE_PATH = "/api/notification/template/"

        /**
         * Resolved from Koin, so a NotificationTemplateNetwork binding must be registered before
         * this is called.
         */
        fun shared(): NotificationTemplateNetwork = KoinPlatform.getKoin().get()
    }

    private fun url(action: String) =
        SeldaroConfig.shared().getRestApiEndPointFor(BASE_PATH, action)

    override suspend fun create(
        request: CreateNotificationTemplateRequest?,
        onResult: (NotificationTemplateResponse?) -> Unit
    ) {
        try {
            // A new key is made for each call, so two separate calls never share a key.
            val idem = IdempotencyKey.fresh()
            val response = seldaroClient.post(url("create")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val body = response.bodyAsText()
            // A blank body yields null whatever the HTTP status.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "create: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoded as a nullable type, so a literal JSON null body also yields null. A
            // malformed body throws and is reported as null by the catch.
            onResult(getDecoder().decodeFromString<NotificationTemplateResponse?>(body))
        } catch (e: Throwable) {
            // Rethrown so coroutine cancellation still propagates instead of being reported as a
            // failed result.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "create failed", e)
            onResult(null)
        }
    }

    /**
     * Same flow as create, against the "update" action.
     */
    override suspend fun update(
        request: UpdateNotificationTemplateRequest?,
        onResult: (NotificationTemplateResponse?) -> Unit
    ) {
        try {
            val idem = IdempotencyKey.fresh()
            val response = seldaroClient.post(url("update")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "update: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(getDecoder().decodeFromString<NotificationTemplateResponse?>(body))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "update failed", e)
            onResult(null)
        }
    }

}
