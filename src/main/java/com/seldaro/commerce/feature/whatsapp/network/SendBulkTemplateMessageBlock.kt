/*
 * Sends one JSON POST carrying a bulk template message request and delivers the decoded reply, or
 * null, to a callback. HTTP failures and caught exceptions are logged under the WhatsBaseNetwork
 * tag, and the caller learns of them only through the null.
 */
package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.whatsapp.network.SendBulkWhatsAppTemplateMessageRequest
import com.seldaro.core.feature.whatsapp.network.SendBulkWhatsAppTemplateMessageResponse
import com.seldaro.core.log.SeldaroLogger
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

/**
 * Posts the bulk template message request and hands the decoded response to [onResult],
 * or null when the call fails, the status is not a success or the body is blank.
 */
internal class SendBulkTemplateMessageBlock(
    private val request: SendBulkWhatsAppTemplateMessageRequest,
    private val onResult: (SendBulkWhatsAppTemplateMessageResponse?) -> Unit,
    private val network: WhatsBaseNetwork,
) {

    suspend fun runImpl(scope: CoroutineScope) {
        val base = SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "SEND_BULK_TEMPLATE_MESSAGE")
        try {
            val key = IdempotencyKey.fresh()
            val client = seldaroClient
            val response = client.post {
                method = HttpMethod.Post
                url(base)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (response.status.isSuccess()) {
                // Decoding uses the shared network.json instance, and the nullable target means a
                // literal null body also yields null. If onResult throws here, the catch below
                // calls it again with null.
                onResult(if (body.isBlank()) null else network.json.decodeFromString<SendBulkWhatsAppTemplateMessageResponse?>(body))
            } else {
                // For example, a 500 reply logs "sendBulkTemplateMessage: HTTP 500" and the body
                // read above is discarded.
                SeldaroLogger.e("WhatsBaseNetwork", "sendBulkTemplateMessage: HTTP ${response.status.value}")
                onResult(null)
            }
        } catch (e: Throwable) {
            // Any other Throwable, including errors from the HTTP client or from decoding, is
            // logged and turned into a null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e("WhatsBaseNetwork", "sendBulkTemplateMessage failed", e)
            onResult(null)
        }
    }
}
