package com.seldaro.commerce.feature.notification.template.network

import com.seldaro.core.feature.notification.template.network.DeleteNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.NotificationTemplateListResponse
import com.seldaro.core.feature.notification.template.network.NotificationTemplateResponse
import com.seldaro.core.feature.notification.template.network.RetrieveNotificationTemplateRequest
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
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

/**
 * Posts JSON to the template endpoints and reports through a callback, never by throwing, except
 * on cancellation.
 */
class NotificationTemplateNetwork : BaseNetwork(), INotificationTemplateNetwork {

    companion object {
        /** Shared instance from the root Koin scope. */
        fun shared(): NotificationTemplateNetwork = KoinPlatform.getKoin().get()
    }


    /**
     * onResult gets null for a blank body, a non-2xx status, any thrown failure, or a JSON "null"
     * body, so callers cannot tell these apart.
     */
    override suspend fun retrieve(
        request: RetrieveNotificationTemplateRequest?,
        onResult: (NotificationTemplateListResponse?) -> Unit,
    ) {
        try {
            // A new key is made per call, so calling again sends a distinct request rather than a
            // replay.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url("retrieve")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val rawBody = response.bodyAsText()
            // Checked before the status, so a blank body gives null whatever the status code.
            if (rawBody.isBlank()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "retrieve: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("NotificationTemplateNetwork", "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a literal "null" body decode to null instead of
            // throwing; malformed JSON throws into the catch below.
            onResult(decoder.decodeFromString(NotificationTemplateListResponse.serializer().nullable, rawBody))
        } catch (t: Throwable) {
            // Never swallow cancellation.
            if (t is CancellationException) {
                // On the JVM the coroutine CancellationException is this class, so cancelled calls
                // propagate and onResult is not called.
                throw t
            }
            SeldaroLogger.e("NotificationTemplateNetwork", "retrieve failed", t)
            onResult(null)
        }
    }

    /**
     * Same flow and null rules as retrieve.
     */
    override suspend fun delete(
        request: DeleteNotificationTemplateRequest?,
        onResult: (NotificationTemplateResponse?) -> Unit,
    ) {
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url("delete")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val rawBody = response.bodyAsText()
            if (rawBody.isBlank()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "delete: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("NotificationTemplateNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString(NotificationTemplateResponse.serializer().nullable, rawBody))
        } catch (t: Throwable) {
            // Never swallow cancellation.
            if (t is CancellationException) {
                throw t
            }
            SeldaroLogger.e("NotificationTemplateNetwork", "delete failed", t)
            onResult(null)
        }
    }
}
