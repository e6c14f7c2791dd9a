/*
 * Asks the cart "remove" REST endpoint to delete one cart item by its id and reports the decoded
 * status through the callback. The same null-on-failure pattern as the total request applies, with
 * cancellation passed through.
 */
package com.seldaro.commerce.feature.cart.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.cart.network.CartItemIdRequest
import com.seldaro.core.feature.cart.network.CartStatusResponse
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

suspend fun CartNetwork.sendRemoveFromCart(
    cartItemId: String,
    onResult: (CartStatusResponse?) -> Unit
) {
    // Computed before the try, so a failure to resolve the endpoint propagates and skips the
    // callback.
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/cart/", "remove")
    try {
        // Fresh for each call; a retry made by calling again sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(endpoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(CartItemIdRequest(cartItemId))
        }
        val body = response.bodyAsText()
        // An empty body returns null before the status is read, so an error with no body is not
        // logged.
        if (body.isBlank()) {
            onResult(null)
            return
        }
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("CartNetwork", "removeFromCart: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // A JSON null body decodes to a null status; a decoding exception is caught, logged and
        // reported as null.
        onResult(json.decodeFromString(CartStatusResponse.serializer().nullable, body))
    } catch (e: CancellationException) {
        // Let through so a cancelled coroutine stops rather than receiving a null result.
        throw e
    } catch (t: Throwable) {
        SeldaroLogger.e("CartNetwork", "removeFromCart failed", t)
        onResult(null)
    }
}
