/*
 * Sends an update-fulfillment request as a JSON POST to the configured REST endpoint and reports
 * the outcome through a callback instead of a return value. A blank body, a failed status or any
 * thrown error all end as onResult(null), and the last two are logged.
 */
package com.seldaro.commerce.feature.fulfillment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.fulfillment.network.UpdateFulfillmentRequest
import com.seldaro.core.feature.fulfillment.network.UpdateFulfillmentResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

/**
 * Posts [request] with a fresh idempotency key; [onResult] receives the decoded response,
 * or null when the body is blank, the status is not a success or the call fails.
 */
internal suspend fun FulfillmentNetwork.performUpdate(request: UpdateFulfillmentRequest, onResult: (UpdateFulfillmentResponse?) -> Unit) {
    val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/fulfillment/", "UPDATE_FULFILLMENT")
    val TAG = "FulfillmentNetwork"
    try {
        // A new key is generated on each call, so two calls with equal requests still send
        // different keys.
        val idempotencyKey = IdempotencyKey.fresh()
        val client = seldaroClient
        val statement = client.preparePost(endPoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val response = statement.execute()
        val body = response.bodyAsText()
        // This check comes before the status check, so a failed response with an empty body
        // reaches onResult(null) without being logged.
        if (body.isBlank()) { onResult(null); return }
        if (!response.status.isSuccess()) {
            SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
            onResult(null); return
        }
        // Decoding uses the receiver's json instance; a malformed body throws, and the catch below
        // logs it and passes null.
        val result: UpdateFulfillmentResponse? = json.decodeFromString(body)
        onResult(result)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        SeldaroLogger.e(TAG, "update failed", t)
        onResult(null)
    }
}
