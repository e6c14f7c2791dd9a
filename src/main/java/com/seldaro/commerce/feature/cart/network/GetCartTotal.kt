/*
 * Posts the user, business and store ids to the cart "total" REST endpoint and passes the decoded
 * total to the callback rather than returning it. Every failure ends as a single null callback,
 * except cancellation and an error while building the endpoint.
 */
package com.seldaro.commerce.feature.cart.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.cart.network.CartTotalResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.UserBusinessStoreRequest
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

suspend fun CartNetwork.sendGetCartTotal(
    userId: String,
    businessId: String,
    storeId: String,
    onResult: (CartTotalResponse?) -> Unit
) {
    // Resolved outside the try, so an error here reaches the caller and the callback is never
    // invoked.
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/cart/", "total")
    try {
        // A new key is made on each call, so repeated calls are never treated as the same request.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(endpoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(UserBusinessStoreRequest(userId, businessId, storeId))
        }
        val body = response.bodyAsText()
        // Checked before the status, so a blank error response gives null without being logged.
        if (body.isBlank()) {
            onResult(null)
            return
        }
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("CartNetwork", "getCartTotal: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // The nullable serializer turns a literal null body into a null result; malformed JSON
        // throws and falls to the catch below.
        onResult(json.decodeFromString(CartTotalResponse.serializer().nullable, body))
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as a failed
        // request.
        throw e
    } catch (t: Throwable) {
        SeldaroLogger.e("CartNetwork", "getCartTotal failed", t)
        onResult(null)
    }
}
