/*
 * Posts a cart item update as JSON to the cart REST endpoint and reports the outcome through one
 * nullable callback. Only a non-blank body with a success status is decoded; blank bodies, other
 * statuses and thrown exceptions all give onResult(null).
 */
package com.seldaro.commerce.feature.cart.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.cart.model.CartItem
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
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

internal suspend fun CartNetwork.sendUpdateCartItem(request: CartItem?, onResult: (CartItem?) -> Unit) {
  val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/cart/", "update")
  try {
    val idempotencyKey = IdempotencyKey.fresh()
    val httpResponse = seldaroClient.post {
      method = HttpMethod.Post
      url(endpoint)
      contentType(ContentType.Application.Json)
      header("Idempotency-Key", idempotencyKey)
      setBody(request)
    }
    val response = httpResponse.bodyAsText()
    // Blankness is tested before status, so a 500 with an empty body yields null with no log line,
    // while a 404 with text in its body logs "HTTP 404" first.
    if (response.isBlank()) {
      onResult(null)
      return
    } else if (!httpResponse.status.isSuccess()) {
      SeldaroLogger.e("CartNetwork", "updateCartItem: HTTP ${httpResponse.status.value}")
      onResult(null)
      return
    } else {
      onResult(json.decodeFromString(CartItem.serializer().nullable, response))
    }
  } catch (e: CancellationException) {
    // Cancellation is rethrown so the coroutine stops instead of being logged and reported as
    // null.
    throw e
  } catch (throwable: Throwable) {
    SeldaroLogger.e("CartNetwork", "updateCartItem failed", throwable)
    onResult(null)
  }
}
