/*
 * Sends a WhatsApp config retrieval request as a JSON POST and hands the decoded response to the
 * onResult callback. An HTTP error status, a blank body or any thrown error other than
 * cancellation ends in onResult(null) instead.
 */
package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppConfigRequest
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppConfigResponse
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

internal suspend fun WhatsBaseNetwork.performRetrieveConfig(
    request: RetrieveWhatsAppConfigRequest, onResult: (RetrieveWhatsAppConfigResponse?) -> Unit
) {
    // The URL is resolved on every call from the shared config, using the WhatsApp base path and
    // the RETRIEVE_CONFIG operation key.
    val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "RETRIEVE_CONFIG")
    try {
        val statement = seldaroClient.post(endPoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", IdempotencyKey.fresh())
            setBody(request)
        }
        // The body is read before the status check, but an error status logs only its numeric code
        // and drops the body text.
        val body = statement.bodyAsText()
        if (!statement.status.isSuccess()) {
            SeldaroLogger.e("WhatsBaseNetwork", "retrieveConfig: HTTP ${statement.status.value}")
            onResult(null)
            return
        }
        // A blank body yields null directly, so it is not passed to the decoder, whose failure
        // would be logged as an error.
        if (body.isBlank()) { onResult(null); return }
        onResult(json.decodeFromString<RetrieveWhatsAppConfigResponse?>(body))
    } catch (e: Throwable) {
        // Cancellation is rethrown so it reaches the calling coroutine; otherwise it would be
        // caught, logged and reported as a null result.
        if (e is kotlin.coroutines.cancellation.CancellationException) throw e
        SeldaroLogger.e("WhatsBaseNetwork", "retrieveConfig failed", e)
        onResult(null)
    }
}
