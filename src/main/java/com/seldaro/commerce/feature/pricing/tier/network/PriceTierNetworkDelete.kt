/*
 * Deletes a price tier by POSTing a JSON request with its id and a new idempotency key. It then
 * passes the decoded tier to onResult, or null on a blank body, a non-2xx status or any
 * non-cancellation error.
 */
package com.seldaro.commerce.feature.pricing.tier.network

import com.seldaro.core.feature.pricing.model.PriceTier
import com.seldaro.core.feature.pricing.network.DeletePriceTierRequest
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

suspend fun PriceTierNetwork.delete(
    id: String,
    onResult: (PriceTier?) -> Unit
) {
    // Set only once decoding succeeds, just before onResult runs, so an exception thrown from
    // inside onResult is logged but never triggers a second callback with null.
    var delivered = false
    try {
        val payload = DeletePriceTierRequest(id = id)
        val key = IdempotencyKey.fresh()

        val resp: HttpResponse = seldaroClient.post(url("DELETE")) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(json.encodeToString(DeletePriceTierRequest.serializer(), payload))
        }

        val txt = resp.bodyAsText()
        // Checked before the status, so an error response with an empty body is logged as a null
        // payload rather than by its HTTP code.
        if (txt.isBlank()) {
            SeldaroLogger.e("PriceTierNetwork", "delete: null response or payload")
            onResult(null)
            return
        }

        SeldaroLogger.d("PriceTierNetwork", "delete: success")
        if (!resp.status.isSuccess()) {
            SeldaroLogger.e("PriceTierNetwork", "delete: HTTP ${resp.status.value}")
            onResult(null)
            return
        }

        onResult(json.decodeFromString<PriceTier?>(txt).also { delivered = true })
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        SeldaroLogger.e("PriceTierNetwork", "delete failed: ${e.message}", e)
        if (!delivered) onResult(null)
    }
}
