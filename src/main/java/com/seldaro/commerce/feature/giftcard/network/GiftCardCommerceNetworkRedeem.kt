/*
 * Posts a gift-card redeem request as JSON with an Idempotency-Key header generated per call, and
 * reports the outcome through onResult instead of returning it. The body is read once as text. A
 * blank body, a status outside 2xx, or any thrown error becomes onResult(null). Only a 2xx status
 * with a non-blank body is decoded into GiftCardTransactionResponse.
 */
package com.seldaro.commerce.feature.giftcard.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.giftcard.network.GiftCardTransactionResponse
import com.seldaro.core.feature.giftcard.network.RedeemGiftCardRequest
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

/** `POST /api/giftcard/redeem` with a fresh `Idempotency-Key`. */
internal suspend inline fun GiftCardCommerceNetwork.performRedeem(
    request: RedeemGiftCardRequest,
    crossinline onResult: (GiftCardTransactionResponse?) -> Unit,
) {
    // Resolved outside the try, so an error here propagates to the caller and onResult is not
    // invoked.
    val apiEndPoint = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/giftcard", "/redeem",
    )
    try {
        val key = IdempotencyKey.fresh()
        val response = seldaroClient.post(apiEndPoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(request)
        }
        val payload = response.bodyAsText()
        // Checked before the status, so an empty error body also yields null.
        if (payload.isBlank()) {
            SeldaroLogger.e("GiftCardCommerceNetwork", "redeem: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("GiftCardCommerceNetwork", "redeem: success")
        if (response.status.isSuccess()) {
            // The nullable serializer turns a literal JSON null into null; malformed JSON throws
            // and lands in the Throwable catch.
            onResult(
                json.decodeFromString(
                    GiftCardTransactionResponse.serializer().nullable,
                    payload,
                ),
            )
        } else {
            SeldaroLogger.e("GiftCardCommerceNetwork", "redeem: HTTP ${response.status.value}")
            onResult(null)
        }
    } catch (cause: CancellationException) {
        // Rethrown so the Throwable catch below does not swallow coroutine cancellation.
        throw cause
    } catch (cause: Throwable) {
        SeldaroLogger.e("GiftCardCommerceNetwork", "redeem failed: ${cause.message}", cause)
        onResult(null)
    }
}
