/*
 * Sends one template-sync POST to the WhatsApp REST endpoint and reports the result only through
 * the callback, with null for every failure except cancellation. The endpoint is looked up before
 * the try, so an error there reaches the caller instead of becoming a null result. Inside the try,
 * a non-success status, a blank body and a decoding error are checked in that order.
 */
package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.whatsapp.network.SyncWhatsAppTemplatesRequest
import com.seldaro.core.feature.whatsapp.network.SyncWhatsAppTemplatesResponse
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
 * Posts a template sync request and passes the parsed response,
 * or null on any failure, to [onResult].
 */
suspend fun WhatsBaseNetwork.syncTemplates(
    onResult: (SyncWhatsAppTemplatesResponse?) -> Unit,
    request: SyncWhatsAppTemplatesRequest?,
) {
    val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/whatsapp/", "SYNC_TEMPLATES",
    )
    try {
        // A new key is made on every call, so two calls with the same request carry different
        // keys.
        val key = IdempotencyKey.fresh()
        val response = seldaroClient.post(endPoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(request)
        }
        // The body is read before the status check; on failure only the code is logged, e.g. a 500
        // response logs "syncTemplates: HTTP 500" and the body is dropped.
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("WhatsBaseNetwork",
                "syncTemplates: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // A blank body would fail to decode, so it becomes null here without a log entry.
        if (body.isBlank()) {
            onResult(null); return
        }
        // The nullable serializer makes a body of JSON null reach onResult as null rather than
        // throwing.
        onResult(json.decodeFromString(
            SyncWhatsAppTemplatesResponse.serializer().nullable, body))
    } catch (e: CancellationException) {
        // Rethrown so cancellation stops the coroutine; this catch must stay above the Throwable
        // one, which would otherwise swallow it.
        throw e
    } catch (e: Throwable) {
        // Network and decoding errors land here, and so does an exception thrown by onResult
        // inside the try, which then leads to a second call with null.
        SeldaroLogger.e("WhatsBaseNetwork", "syncTemplates failed", e)
        onResult(null)
    }
}
