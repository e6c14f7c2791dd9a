/*
 * Sends one configuration-update POST and hands the outcome to the callback, mapping every failure
 * except cancellation to null. The REST endpoint is resolved outside the try, so an exception from
 * that lookup escapes to the caller. A request moves through a fresh idempotency key, a JSON POST,
 * a status check, a blank-body check and nullable decoding, and the first of these to fail ends
 * the call.
 */
package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppConfigRequest
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppConfigResponse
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
 * Posts a WhatsApp configuration update and passes the parsed response,
 * or null on any failure, to [onResult].
 */
suspend fun WhatsBaseNetwork.updateConfig(
    onResult: (UpdateWhatsAppConfigResponse?) -> Unit,
    request: UpdateWhatsAppConfigRequest?,
) {
    val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/whatsapp/", "UPDATE_CONFIG",
    )
    try {
        // Generated per call, so repeating updateConfig sends a different key each time.
        val key = IdempotencyKey.fresh()
        val response = seldaroClient.post(endPoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(request)
        }
        val body = response.bodyAsText()
        // Any status outside 2xx, e.g. 404, is logged by its number alone and reported as null.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("WhatsBaseNetwork",
                "updateConfig: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // An empty or whitespace-only body is treated as no result and is not logged.
        if (body.isBlank()) {
            onResult(null); return
        }
        onResult(json.decodeFromString(
            UpdateWhatsAppConfigResponse.serializer().nullable, body))
    } catch (e: CancellationException) {
        // Cancellation must not be reported as a failed update, so it is passed on unchanged.
        throw e
    } catch (e: Throwable) {
        // onResult runs inside the try, so if it throws, that error is logged here and onResult is
        // called again with null.
        SeldaroLogger.e("WhatsBaseNetwork", "updateConfig failed", e)
        onResult(null)
    }
}
