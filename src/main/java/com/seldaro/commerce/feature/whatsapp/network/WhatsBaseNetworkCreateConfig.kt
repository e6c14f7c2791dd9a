/*
 * Posts a WhatsApp configuration-creation request as JSON to the CREATE_CONFIG REST endpoint and
 * hands the decoded reply to onResult instead of returning it. A non-success status, a blank body,
 * a network error or a decoding error each lead to onResult(null), while coroutine cancellation is
 * rethrown.
 */
package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppConfigRequest
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppConfigResponse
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

internal suspend fun WhatsBaseNetwork.performCreateConfig(
    request: CreateWhatsAppConfigRequest,
    onResult: (CreateWhatsAppConfigResponse?) -> Unit,
) {
    try {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "CREATE_CONFIG")
        // A new key is requested on every invocation, so calling this function again sends a
        // different Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val response: HttpResponse = seldaroClient.post(endPoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("WhatsBaseNetwork", "createConfig: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // A successful reply with an empty or whitespace-only body counts as no result and never
        // reaches the decoder.
        if (body.isBlank()) {
            onResult(null)
            return
        }
        // The nullable serializer lets a literal JSON null body decode to null instead of
        // throwing.
        onResult(json.decodeFromString(CreateWhatsAppConfigResponse.serializer().nullable, body))
    } catch (e: CancellationException) {
        // Rethrown so cancelling the calling coroutine propagates instead of being caught below
        // and reported as a null result.
        throw e
    } catch (e: Throwable) {
        SeldaroLogger.e("WhatsBaseNetwork", "createConfig failed", e)
        onResult(null)
    }
}
