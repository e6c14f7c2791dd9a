/*
 * Sends a WhatsApp template message through the shared REST client and passes the callback either
 * the decoded response or null. It follows the same steps as sendMessageInternal, differing only
 * in the endpoint key and the request and response types.
 */
package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppTemplateMessageRequest
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppTemplateMessageResponse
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
 * `sendTemplateMessage` — same idempotency-key and result contract as
 * [sendMessageInternal].
 */
internal suspend fun WhatsBaseNetwork.sendTemplateMessageInternal(
    request: SendWhatsAppTemplateMessageRequest?,
    onResult: (SendWhatsAppTemplateMessageResponse?) -> Unit
) {
    // The endpoint comes from shared config outside the try, so a failure here propagates to the
    // caller instead of becoming null.
    val endPoint: String = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/whatsapp/",
        "SEND_TEMPLATE_MESSAGE"
    )
    try {
        // The key is minted here, so two separate calls for the same template send different keys.
        val idempotencyKey: String = IdempotencyKey.fresh()
        val seldaroClient = seldaroClient
        val response = seldaroClient.post(endPoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val bodyAsString = response.bodyAsText()
        // The body text is already read, but on a non-2xx status it is discarded and null is
        // reported.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("WhatsBaseNetwork", "sendTemplateMessage: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // A blank 2xx body gives null. A malformed one makes the decoder throw, which the catch
        // turns into null.
        if (bodyAsString.isNotBlank()) {
            val model: SendWhatsAppTemplateMessageResponse? = json.decodeFromString(bodyAsString)
            onResult(model)
        } else {
            onResult(null)
        }
    } catch (err: Throwable) {
        // CancellationException is rethrown so that coroutine cancellation is not reported as an
        // ordinary failure.
        if (err is kotlinx.coroutines.CancellationException) throw err
        SeldaroLogger.e("WhatsBaseNetwork", "sendTemplateMessage failed", err)
        onResult(null)
    }
}
