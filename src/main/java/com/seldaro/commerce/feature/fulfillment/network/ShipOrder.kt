/*
 * Sends a ship-order request as JSON to the endpoint resolved for SHIP_ORDER and reports the
 * decoded UpdateFulfillmentResponse, or null, through onResult. The flow mirrors retrieve: a blank
 * body, a non-success status or any non-cancellation error yields null, and the last two are
 * logged.
 */
package com.seldaro.commerce.feature.fulfillment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.fulfillment.network.ShipOrderRequest
import com.seldaro.core.feature.fulfillment.network.UpdateFulfillmentResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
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

internal suspend fun FulfillmentNetwork.shipOrder(
    request: ShipOrderRequest,
    onResult: (UpdateFulfillmentResponse?) -> Unit,
) {
    val endPoint = SeldaroConfig.shared()
        .getRestApiEndPointFor("/api/fulfillment/", "SHIP_ORDER")

    try {
        // The key is created inside the call, so each invocation, including a caller's retry,
        // carries a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val client: HttpClient = seldaroClient
        val response: HttpResponse = client.post(endPoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        
        val respStr = response.bodyAsText()
        if (respStr.isBlank()) {
             onResult(null)
             return
        }
        // This is reached only with a non-blank body, so a 404 with an error payload logs
        // "shipOrder: HTTP 404" and reports null without decoding the payload.
        if (!response.status.isSuccess()) {
             SeldaroLogger.e("FulfillmentNetwork", "shipOrder: HTTP ${response.status.value}")
             onResult(null)
             return
        }
        onResult(json.decodeFromString(UpdateFulfillmentResponse.serializer().nullable, respStr))
    } catch (e: Throwable) {
        // Cancellation passes through, while every other Throwable, including a decoding error, is
        // logged and turned into null.
        if (e is CancellationException) throw e
        SeldaroLogger.e("FulfillmentNetwork", "shipOrder failed", e)
        onResult(null)
    }
}
