/*
 * Posts a balance check as JSON with an Idempotency-Key header and hands the decoded
 * GiftCardResponse to onResult; a blank body, a non-success status or any thrown error other than
 * cancellation yields null instead.
 */
package com.seldaro.commerce.feature.giftcard.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.giftcard.network.CheckBalanceRequest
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
internal suspend fun GiftCardCommerceNetwork.runCheckBalance(
    request: CheckBalanceRequest,
    onResult: (GiftCardResponse?) -> Unit,
) {
  // Built outside the try, so an error resolving the endpoint reaches the caller rather than
  // onResult.
  val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/giftcard", "/check_balance")

  try {
    val idempotencyKey = IdempotencyKey.fresh()
    val client = seldaroClient
    val response = client.post(url) {
      contentType(ContentType.Application.Json)
      header("Idempotency-Key", idempotencyKey)
      setBody(request)
    }

    val payload = response.bodyAsText()

    // Checked before the status, so a blank error body is logged here without its status code.
    if (payload.isBlank()) {
      SeldaroLogger.e("GiftCardCommerceNetwork", "checkBalance: null response or payload")
      onResult(null)
      return
    }

    SeldaroLogger.d("GiftCardCommerceNetwork", "checkBalance: success")

    if (!response.status.isSuccess()) {
      SeldaroLogger.e("GiftCardCommerceNetwork", "checkBalance: HTTP ${response.status.value}")
      onResult(null)
      return
    }
    // A literal JSON null body decodes to null, which onResult receives just as it would a
    // failure.
    onResult(json.decodeFromString<GiftCardResponse?>(payload))
  } catch (ce: CancellationException) {
    // Rethrown because the Throwable catch below would otherwise absorb coroutine cancellation.
    throw ce
  } catch (t: Throwable) {
    SeldaroLogger.e("GiftCardCommerceNetwork", "checkBalance failed: ${t.message}", t)
    onResult(null)
  }
}
