/*
 * Fetches the payment gateway configs for one business and store, following the same
 * POST-and-callback pattern as the delete call. It serializes a request with the receiver's json
 * and posts it to url("RETRIEVE"). It then rejects a blank body and a non-2xx status before
 * decoding a list response, and the callback receives null on every failure path.
 */
package com.seldaro.commerce.feature.payment.config.network

import com.seldaro.core.feature.payment.config.network.PaymentGatewayConfigListResponse
import com.seldaro.core.feature.payment.config.network.RetrievePaymentGatewayConfigRequest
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

import kotlinx.serialization.builtins.nullable

/**
 * Posts a retrieve request for the payment gateway configs of a business and store
 * and passes the decoded list to [onResult], or null when the call fails or returns no payload.
 */

internal suspend fun PaymentGatewayConfigNetwork.retrieve(
    businessId: String,
    storeId: String,
    onResult: (PaymentGatewayConfigListResponse?) -> Unit
) {
    try {
        val req = RetrievePaymentGatewayConfigRequest(
            businessId = businessId,
            storeId = storeId
        )
        
        val idempotencyKey = IdempotencyKey.fresh()
        val client = seldaroClient
        
        val route = "RETRIEVE"
        val requestUrl = url(route)

        val response = client.post(requestUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(RetrievePaymentGatewayConfigRequest.serializer(), req))
            }

        val body = response.bodyAsText()
        if (body.isNullOrBlank()) {
            SeldaroLogger.e("PaymentGatewayConfigNetwork", "retrieve: null response or payload")
            onResult(null)
            return
        }
        
        SeldaroLogger.d("PaymentGatewayConfigNetwork", "retrieve: success")
        // A 4xx or 5xx reply whose body is not blank, such as an error JSON, stops here and is
        // never decoded.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("PaymentGatewayConfigNetwork", "retrieve: HTTP ${response.status.value}")
            onResult(null)
            return
        }

        // A body of exactly null decodes to a null list response, which is the same value the
        // callback gets on failure, so a caller cannot tell the two apart.
        onResult(json.decodeFromString(PaymentGatewayConfigListResponse.serializer().nullable, body))
    } catch (e: Throwable) {
        // CancellationException must escape; otherwise a cancelled scope would see the callback
        // fire with null and keep running.
        if (e is kotlin.coroutines.cancellation.CancellationException) throw e
        SeldaroLogger.e("PaymentGatewayConfigNetwork", "retrieve failed: ${e.message}", e)
        onResult(null)
    }
}
