/*
 * Sends a delete-template request to the WhatsApp REST endpoint and passes the decoded response,
 * or null, to onResult. The request object is serialized as the JSON body unchanged, with a fresh
 * idempotency key header, and network supplies the JSON decoder. The flow matches the config
 * delete: a non-2xx status, a blank body and thrown errors yield null, while coroutine
 * cancellation is rethrown.
 */
package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.whatsapp.network.DeleteWhatsAppTemplateRequest
import com.seldaro.core.feature.whatsapp.network.DeleteWhatsAppTemplateResponse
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

internal class DeleteTemplateCall(
    private val onResult: (DeleteWhatsAppTemplateResponse?) -> Unit,
    private val network: WhatsBaseNetwork,
) {
    internal suspend fun run(request: DeleteWhatsAppTemplateRequest) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "DELETE_TEMPLATE")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val raw = response.bodyAsText()
            // The body is read before this check, but on failure only the status code is logged,
            // not the body text.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("WhatsBaseNetwork", "deleteTemplate: HTTP ${response.status.value}")
                onResult(null); return
            }
            if (raw.isBlank()) { onResult(null); return }
            // The target type comes from onResult's parameter; a body that does not match it
            // throws and ends in the catch, which gives null.
            onResult(network.json.decodeFromString(raw))
        } catch (e: kotlin.coroutines.cancellation.CancellationException) { throw e } catch (e: Throwable) {
            SeldaroLogger.e("WhatsBaseNetwork", "deleteTemplate failed", e); onResult(null)
        }
    }

}
