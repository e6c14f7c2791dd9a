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

// Posts the item to the cart and reports the decoded cart item, or null on failure.
suspend fun CartNetwork.sendAddToCart(
    request: CartItem?,
    onResult: (CartItem?) -> Unit,
) {
    // Resolved outside the try, so a failure here reaches the caller instead of onResult.
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/cart/", "add")
    @Suppress("TooGenericExceptionCaught") // centralized network boundary:
    // callers get a null result instead of an exception.
    try {
        // A new key per call, so repeating the call sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val response =
            seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // setBody sends NullBody when request is null.
                setBody(request)
            }
        val body = response.bodyAsText()
        // This runs before the status check, so an empty non-2xx response reports null with no log
        // line.
        if (body.isBlank()) {
            // An empty body yields no payload.
            onResult(null)
            return
        }
        if (!response.status.isSuccess()) {
            // Don't decode a non-2xx body as a CartItem.
            SeldaroLogger.e("CartNetwork", "addToCart: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // The nullable serializer turns a JSON null body into a null result instead of an
        // exception.
        onResult(body.let { json.decodeFromString(CartItem.serializer().nullable, it) })
    } catch (e: CancellationException) {
        // Coroutine cancellation must propagate. Without this rethrow, the Throwable catch below
        // would swallow it and report null.
        throw e
    } catch (@Suppress("TooGenericExceptionCaught") e: Throwable) {
        // Includes SerializationException
        SeldaroLogger.e("CartNetwork", "addToCart failed", e)
        onResult(null)
    }
}
