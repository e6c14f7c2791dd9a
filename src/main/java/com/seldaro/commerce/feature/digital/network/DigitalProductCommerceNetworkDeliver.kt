/*
 * Posts a digital product delivery request as JSON with an Idempotency-Key header and hands the
 * decoded DigitalDeliveryResponse to onResult, passing null instead when the body is blank, the
 * status is not a success, decoding fails or the call throws.
 */
package com.seldaro.commerce.feature.digital.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.digital.network.DeliverDigitalProductRequest
import com.seldaro.core.feature.digital.network.DigitalDeliveryResponse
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
import kotlinx.serialization.builtins.nullable

suspend fun DigitalProductCommerceNetwork.runDeliver(
    request: DeliverDigitalProductRequest,
    onResult: (DigitalDeliveryResponse?) -> Unit
) {
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/digital", "/deliver")
    // Set only after decoding succeeds, so an exception thrown from inside onResult is rethrown
    // rather than followed by a second onResult(null).
    var delivered = false
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post {
            method = HttpMethod.Post
            url(endpoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val payload = response.bodyAsText()
        // Checked before the status, so an error response with an empty body is logged here
        // without its HTTP code.
        if (payload.isBlank()) {
            SeldaroLogger.e("DigitalProductCommerceNetwork", "deliver: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("DigitalProductCommerceNetwork", "deliver: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("DigitalProductCommerceNetwork", "deliver: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // With the nullable serializer, a body of literal null decodes to null and reaches
        // onResult.
        val decoded = json.decodeFromString(DigitalDeliveryResponse.serializer().nullable, payload)
        delivered = true
        onResult(decoded)
    } catch (e: Throwable) {
        if (delivered) throw e
        // Cancellation is rethrown so the coroutine stops instead of reporting null.
        if (e is kotlinx.coroutines.CancellationException) throw e
        SeldaroLogger.e("DigitalProductCommerceNetwork", "deliver failed: ${e.message}", e)
        onResult(null)
    }
}
