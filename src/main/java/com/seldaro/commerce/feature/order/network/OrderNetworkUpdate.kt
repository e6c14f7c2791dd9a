/*
 * Sends an order update as a JSON POST to the configured order endpoint and passes the decoded
 * reply to onResult. The request carries an Idempotency-Key header taken from
 * IdempotencyKey.fresh() on every call. A blank body, a non-success status or any thrown error
 * gives null to the callback.
 */
package com.seldaro.commerce.feature.order.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.order.network.UpdateOrderRequest
import com.seldaro.core.feature.order.network.UpdateOrderResponse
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

/** Update an order. */
internal suspend fun OrderNetwork.updateOrder(request: UpdateOrderRequest?, onResult: (UpdateOrderResponse?) -> Unit) {
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/order/", "UPDATE_ORDER")
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(endpoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val body = response.bodyAsText()
        // Blankness is checked before the status, so a failed response with an empty body returns
        // null without being logged.
        if (body.isBlank()) {
            onResult(null)
            return
        }
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("OrderNetwork", "update: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // A body that fails to decode throws into the Throwable handler below, so the callback
        // still gets null.
        onResult(json.decodeFromString<UpdateOrderResponse?>(body))
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        SeldaroLogger.e("OrderNetwork", "update failed", t)
        onResult(null)
    }
}
