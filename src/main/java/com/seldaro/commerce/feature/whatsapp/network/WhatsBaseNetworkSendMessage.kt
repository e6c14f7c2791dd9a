/*
 * Sends a WhatsApp message as a suspend extension on WhatsBaseNetwork and reports the outcome only
 * through the callback: the decoded response after a 2xx reply with a non-blank body, null
 * otherwise.
 */
package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppMessageRequest
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppMessageResponse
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

/**
 * `sendMessage` — posts [request] with a freshly minted `Idempotency-Key`
 * and hands the decoded response, or null on any failure, to [onResult].
 */
internal suspend fun WhatsBaseNetwork.sendMessageInternal(
    request: SendWhatsAppMessageRequest?,
    onResult: (SendWhatsAppMessageResponse?) -> Unit
) {
    // This runs before the try, so an exception here reaches the caller and onResult is not
    // invoked.
    val endPoint: String = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/whatsapp/",
        "SEND_MESSAGE"
    )
    try {
        // A new key is minted on every call, so calling again does not reuse the earlier attempt's
        // key.
        val idempotencyKey: String = IdempotencyKey.fresh()
        val seldaroClient = seldaroClient
        val response = seldaroClient.post(endPoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val bodyAsString = response.bodyAsText()
        // Any non-2xx status, such as 404 or 500, gives null without decoding.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("WhatsBaseNetwork", "sendMessage: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // An empty or whitespace-only success body maps to null instead of reaching the decoder.
        if (bodyAsString.isNotBlank()) {
            val model: SendWhatsAppMessageResponse? = json.decodeFromString(bodyAsString)
            onResult(model)
        } else {
            onResult(null)
        }
    } catch (err: Throwable) {
        // Cancellation propagates so the coroutine actually stops, and onResult is skipped.
        if (err is kotlinx.coroutines.CancellationException) throw err
        SeldaroLogger.e("WhatsBaseNetwork", "sendMessage failed", err)
        onResult(null)
    }
}
