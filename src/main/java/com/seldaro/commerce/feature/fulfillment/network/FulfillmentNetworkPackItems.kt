/*
 * Posts a pack-items request as JSON to the PACK_ITEMS fulfillment endpoint and hands the decoded
 * update to onResult instead of returning it. A blank body, an error status or any thrown
 * exception is reported as null, while coroutine cancellation still reaches the caller.
 */
package com.seldaro.commerce.feature.fulfillment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.fulfillment.network.PackItemsRequest
import com.seldaro.core.feature.fulfillment.network.UpdateFulfillmentResponse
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

import kotlinx.serialization.decodeFromString

public suspend fun FulfillmentNetwork.packItems(onResult: (UpdateFulfillmentResponse?) -> Unit, request: PackItemsRequest) {
    // Resolved outside the try, so a failure here is thrown to the caller rather than reported
    // through onResult.
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/fulfillment/", "PACK_ITEMS")
    try {
        // Generated per call, so calling packItems again sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        
        val response: HttpResponse = seldaroClient.post(endpoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        
        val responseText = response.bodyAsText()
        // Checked before the status, so a blank error response yields null without a log entry.
        if (responseText.isBlank()) {
            onResult(null)
            return
        }
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("FulfillmentNetwork", "packItems: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        
        val decoder = json
        // Decoding as nullable turns a JSON null body into null; malformed JSON throws into the
        // catch.
        val result = decoder.decodeFromString<UpdateFulfillmentResponse?>(responseText)
        onResult(result)
    } catch (e: Throwable) {
        // Rethrown so cancellation ends the coroutine instead of becoming a null result.
        if (e is CancellationException) throw e
        SeldaroLogger.e("FulfillmentNetwork", "packItems failed", e)
        onResult(null)
    }
}
