/*
 * Sends a WhatsApp template update as a JSON POST with a new idempotency key, and reports the
 * outcome through a callback instead of a return value. A non-2xx status, a blank body, a decoding
 * error or any other thrown failure becomes null, while coroutine cancellation is rethrown.
 */
package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppTemplateRequest
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppTemplateResponse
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

import kotlinx.serialization.decodeFromString

/**
 * Posts [request] to the UPDATE_TEMPLATE endpoint and reports the decoded response, or null on any failure.
 */
internal suspend fun WhatsBaseNetwork.performUpdateTemplate(
    request: UpdateWhatsAppTemplateRequest, onResult: (UpdateWhatsAppTemplateResponse?) -> Unit,
) {
    // This is resolved outside the try, so an exception here reaches the caller rather than
    // onResult.
    val path = SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "UPDATE_TEMPLATE")
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post {
            method = HttpMethod.Post
            url(path)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        // The body is read before the status check, but on failure only the numeric status is
        // logged.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("WhatsBaseNetwork", "updateTemplate: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // A blank success body yields null, the same as a failure, and a malformed body throws
        // into the catch below.
        onResult(if (text.isBlank()) null else json.decodeFromString<UpdateWhatsAppTemplateResponse?>(text))
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        SeldaroLogger.e("WhatsBaseNetwork", "updateTemplate failed", e)
        onResult(null)
    }
}
