/*
 * Posts a gift-card retrieve request as JSON with an Idempotency-Key header generated per call,
 * and delivers a GiftCardResponse, or null, through onResult. It follows the same path as
 * performRedeem: read the body once, map blank bodies, non-2xx statuses and thrown errors to null,
 * and decode only successful non-blank replies.
 */
package com.seldaro.commerce.feature.giftcard.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.giftcard.network.GiftCardResponse
import com.seldaro.core.feature.giftcard.network.RetrieveGiftCardRequest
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

/** `POST /api/giftcard/retrieve` with a fresh `Idempotency-Key`. */
internal suspend inline fun GiftCardCommerceNetwork.performRetrieve(
    request: RetrieveGiftCardRequest,
    crossinline onResult: (GiftCardResponse?) -> Unit,
) {
    // Any exception from endpoint lookup escapes before the try, leaving onResult uncalled.
    val apiEndPoint = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/giftcard", "/retrieve",
    )
    try {
        val key = IdempotencyKey.fresh()
        val response = seldaroClient.post(apiEndPoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(request)
        }
        val payload = response.bodyAsText()
        // Blank bodies return null whatever the status, for example a 204 or an empty 500.
        if (payload.isBlank()) {
            SeldaroLogger.e("GiftCardCommerceNetwork", "retrieve: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("GiftCardCommerceNetwork", "retrieve: success")
        if (response.status.isSuccess()) {
            // Decode errors from a malformed 2xx body are caught below and reported as null.
            onResult(json.decodeFromString(GiftCardResponse.serializer().nullable, payload))
        } else {
            SeldaroLogger.e("GiftCardCommerceNetwork", "retrieve: HTTP ${response.status.value}")
            onResult(null)
        }
    } catch (cause: CancellationException) {
        // Kept apart from the catch-all so cancellation still propagates.
        throw cause
    } catch (cause: Throwable) {
        SeldaroLogger.e("GiftCardCommerceNetwork", "retrieve failed: ${cause.message}", cause)
        onResult(null)
    }
}
