/*
 * Fetches the price tiers for one price rule and product by POSTing both ids as JSON with a new
 * idempotency key. onResult gets the decoded list, or null when the body is blank, the status is
 * not 2xx or a non-cancellation error occurs.
 */
package com.seldaro.commerce.feature.pricing.tier.network

import com.seldaro.core.feature.pricing.model.PriceTier
import com.seldaro.core.feature.pricing.network.RetrievePriceTierRequest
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

suspend fun PriceTierNetwork.retrieve(
    priceRuleId: String,
    productId: String,
    onResult: (List<PriceTier>?) -> Unit
) {
    var delivered = false
    try {
        val payload = RetrievePriceTierRequest(
            priceRuleId = priceRuleId,
            productId = productId,
        )
        // A new key is made on each call, so separate calls never share one.
        val key = IdempotencyKey.fresh()

        val resp: HttpResponse = seldaroClient.post(url("RETRIEVE")) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(json.encodeToString(RetrievePriceTierRequest.serializer(), payload))
        }

        val txt = resp.bodyAsText()
        if (txt.isBlank()) {
            SeldaroLogger.e("PriceTierNetwork", "retrieve: null response or payload")
            onResult(null)
            return
        }

        SeldaroLogger.d("PriceTierNetwork", "retrieve: success")
        if (!resp.status.isSuccess()) {
            SeldaroLogger.e("PriceTierNetwork", "retrieve: HTTP ${resp.status.value}")
            onResult(null)
            return
        }

        // A body of literal null decodes to a null list, which is still passed on and counts as
        // delivered.
        onResult(json.decodeFromString<List<PriceTier>?>(txt).also { delivered = true })
    } catch (e: Throwable) {
        // Cancellation is rethrown so the calling coroutine stops instead of receiving a null
        // result.
        if (e is CancellationException) throw e
        SeldaroLogger.e("PriceTierNetwork", "retrieve failed: ${e.message}", e)
        if (!delivered) onResult(null)
    }
}
