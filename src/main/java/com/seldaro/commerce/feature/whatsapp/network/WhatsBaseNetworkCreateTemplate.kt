/*
 * Sends a WhatsApp template-creation request as JSON to the CREATE_TEMPLATE REST endpoint and
 * delivers the parsed reply to the onResult callback. The request carries an Idempotency-Key
 * header. The outcome is null when the status is non-2xx, the body is blank, or any
 * non-cancellation exception occurs.
 */
package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppTemplateRequest
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppTemplateResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

internal suspend fun WhatsBaseNetwork.performCreateTemplate(
    request: CreateWhatsAppTemplateRequest,
    onResult: (CreateWhatsAppTemplateResponse?) -> Unit,
) {
    try {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "CREATE_TEMPLATE")
        // Generated inside the call, so separate invocations never share a key from this line.
        val idempotencyKey = IdempotencyKey.fresh()
        val response: HttpResponse = seldaroClient.post(endPoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("WhatsBaseNetwork", "createTemplate: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // An empty or whitespace-only success body yields null rather than being passed to
        // decodeFromString.
        if (body.isBlank()) {
            onResult(null)
            return
        }
        // Decoding through the nullable serializer maps a JSON null body to a null result.
        onResult(json.decodeFromString(CreateWhatsAppTemplateResponse.serializer().nullable, body))
    } catch (e: CancellationException) {
        // Cancellation must escape the catch-all below, otherwise a cancelled coroutine would log
        // a failure and invoke onResult(null).
        throw e
    } catch (e: Throwable) {
        SeldaroLogger.e("WhatsBaseNetwork", "createTemplate failed", e)
        onResult(null)
    }
}
