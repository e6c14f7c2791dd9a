/*
 * Posts a delete-config request for one business ID to the WhatsApp REST endpoint and reports the
 * outcome through the onResult callback. run sends a JSON body with a fresh idempotency key and
 * hands onResult either the decoded response, using the JSON instance held by network, or null.
 * Null covers a non-2xx status, a blank body and any thrown error except coroutine cancellation,
 * which is rethrown so the caller's scope can stop.
 */
package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.whatsapp.network.DeleteWhatsAppConfigResponse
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

internal class DeleteConfigCall(
    private val onResult: (DeleteWhatsAppConfigResponse?) -> Unit,
    private val network: WhatsBaseNetwork,
) {
    internal suspend fun run(businessId: String) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "DELETE_CONFIG")
        try {
            // A new key is made on every run call, so two calls for the same business ID carry
            // different keys.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(mapOf("businessId" to businessId))
            }
            val raw = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("WhatsBaseNetwork", "deleteConfig: HTTP ${response.status.value}")
                onResult(null); return
            }
            // A successful status with an empty or whitespace-only body also yields null instead
            // of a decode error.
            if (raw.isBlank()) { onResult(null); return }
            onResult(network.json.decodeFromString(raw))
        } catch (e: kotlin.coroutines.cancellation.CancellationException) { throw e } catch (e: Throwable) {
            SeldaroLogger.e("WhatsBaseNetwork", "deleteConfig failed", e); onResult(null)
        }
    }

}
