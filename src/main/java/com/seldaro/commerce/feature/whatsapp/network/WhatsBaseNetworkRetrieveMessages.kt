/*
 * Posts a WhatsApp message retrieval request as JSON and reports the decoded response through
 * onResult. A non-success status, a blank body, or an exception other than cancellation, including
 * a decoding failure, yields null instead of a response.
 */
package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppMessagesRequest
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppMessagesResponse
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

internal suspend fun WhatsBaseNetwork.performRetrieveMessages(
    request: RetrieveWhatsAppMessagesRequest, onResult: (RetrieveWhatsAppMessagesResponse?) -> Unit
) {
    // The endpoint is rebuilt on each call from the shared config, joining the WhatsApp base path
    // with the RETRIEVE_MESSAGES operation key.
    val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "RETRIEVE_MESSAGES")
    try {
        val statement = seldaroClient.post(endPoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", IdempotencyKey.fresh())
            setBody(request)
        }
        // The response text is read first because the decode below needs it, though on an error
        // status only the code is logged.
        val body = statement.bodyAsText()
        if (!statement.status.isSuccess()) {
            SeldaroLogger.e("WhatsBaseNetwork", "retrieveMessages: HTTP ${statement.status.value}")
            onResult(null)
            return
        }
        // An empty or whitespace-only body yields null rather than reaching decodeFromString,
        // which would throw and be logged as a failure.
        if (body.isBlank()) { onResult(null); return }
        onResult(json.decodeFromString<RetrieveWhatsAppMessagesResponse?>(body))
    } catch (e: Throwable) {
        // This check must come before logging, so a cancelled coroutine still stops instead of
        // being treated as a failed request.
        if (e is kotlin.coroutines.cancellation.CancellationException) throw e
        SeldaroLogger.e("WhatsBaseNetwork", "retrieveMessages failed", e)
        onResult(null)
    }
}
