/*
 * Posts an UpdateCustomerRequest as JSON to the customer REST endpoint with an Idempotency-Key
 * header taken from IdempotencyKey.fresh() on each call, and maps the reply to a nullable
 * UpdateCustomerResponse. Control runs through the request, the body read, the blank check, the
 * status check and then the decode. Each early exit and each caught non-cancellation exception
 * ends in onResult(null).
 */
package com.seldaro.commerce.feature.cart.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.customer.network.UpdateCustomerRequest
import com.seldaro.core.feature.customer.network.UpdateCustomerResponse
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

internal suspend fun CartNetwork.sendUpdateCustomer(
  request: UpdateCustomerRequest?,
  onResult: (UpdateCustomerResponse?) -> Unit
) {
  val endpoint =
    SeldaroConfig.shared().getRestApiEndPointFor("/api/customer/", "UPDATE_CUSTOMER")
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
    if (response.isBlank()) {
      onResult(null)
      return
    } else if (!httpResponse.status.isSuccess()) {
      SeldaroLogger.e("CartNetwork", "updateCustomer: HTTP ${httpResponse.status.value}")
      onResult(null)
      return
    } else {
      // The nullable serializer lets a JSON null body decode to null rather than fail, while a
      // malformed body throws and is caught below, which also gives null.
      onResult(json.decodeFromString(UpdateCustomerResponse.serializer().nullable, response))
    }
  } catch (e: CancellationException) {
    // Rethrown so coroutine cancellation propagates rather than being logged and reported as null.
    throw e
  } catch (throwable: Throwable) {
    SeldaroLogger.e("CartNetwork", "updateCustomer failed", throwable)
    onResult(null)
  }
}
