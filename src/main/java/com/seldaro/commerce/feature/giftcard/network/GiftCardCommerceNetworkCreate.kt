/*
 * Sends a gift card creation request as JSON to the giftcard create endpoint with an
 * Idempotency-Key header, then passes the decoded GiftCardResponse to onResult, or null on a blank
 * body, a non-success status or a non-cancellation error.
 */
package com.seldaro.commerce.feature.giftcard.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.giftcard.network.CreateGiftCardRequest
import com.seldaro.core.feature.giftcard.network.GiftCardResponse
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

@Throws(CancellationException::class)
internal suspend fun GiftCardCommerceNetwork.runCreate(
    request: CreateGiftCardRequest,
    onResult: (GiftCardResponse?) -> Unit,
) {
  // Resolved before the try, so failures here propagate to the caller instead of producing a null
  // result.
  val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/giftcard", "/create")

  try {
    val idempotencyKey = IdempotencyKey.fresh()
    val client = seldaroClient
    val response = client.post(url) {
      contentType(ContentType.Application.Json)
      header("Idempotency-Key", idempotencyKey)
      setBody(request)
    }

    val payload = response.bodyAsText()

    if (payload.isBlank()) {
      SeldaroLogger.e("GiftCardCommerceNetwork", "create: null response or payload")
      onResult(null)
      return
    }

    SeldaroLogger.d("GiftCardCommerceNetwork", "create: success")

    // Only non-blank bodies reach this check, so error responses with content end here, logged
    // with their numeric status.
    if (!response.status.isSuccess()) {
      SeldaroLogger.e("GiftCardCommerceNetwork", "create: HTTP ${response.status.value}")
      onResult(null)
      return
    }
    onResult(json.decodeFromString<GiftCardResponse?>(payload))
  } catch (ce: CancellationException) {
    // Cancellation propagates so the coroutine stops; the Throwable catch would otherwise turn it
    // into onResult(null).
    throw ce
  } catch (t: Throwable) {
    SeldaroLogger.e("GiftCardCommerceNetwork", "create failed: ${t.message}", t)
    // This is also reached if onResult throws after decoding, in which case onResult runs a second
    // time with null.
    onResult(null)
  }
}
