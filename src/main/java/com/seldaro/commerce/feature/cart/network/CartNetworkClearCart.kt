/*
 * Sends a POST to the clear endpoint with a JSON body and a new idempotency key, then reads the
 * whole response as text. The callback gets a decoded status only when that text is non-blank and
 * the status is 2xx. Blank bodies, error statuses and thrown errors all give null, while coroutine
 * cancellation propagates.
 */
package com.seldaro.commerce.feature.cart.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.cart.network.CartStatusResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.UserBusinessStoreRequest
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

// Clears the cart of the given user, business and store and reports the decoded status, or null on failure.
suspend fun CartNetwork.sendClearCart(
    userId: String,
    businessId: String,
    storeId: String,
    onResult: (CartStatusResponse?) -> Unit,
) {
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/cart/", "clear")
    @Suppress("TooGenericExceptionCaught") // centralized network boundary:
    // callers get a null result instead of an exception.
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val response =
            seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(UserBusinessStoreRequest(userId, businessId, storeId))
            }
        val body = response.bodyAsText()
        // This runs before the status check, so a blank error response reports null without being
        // logged.
        if (body.isBlank()) {
            onResult(null)
            return
        }
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("CartNetwork", "clearCart: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // The nullable serializer turns a literal JSON null body into a null result instead of a
        // decoding error.
        onResult(body.let { json.decodeFromString(CartStatusResponse.serializer().nullable, it) })
    } catch (e: CancellationException) {
        // Rethrown first so the broad Throwable catch below cannot turn cancellation into a null
        // result.
        throw e
    } catch (@Suppress("TooGenericExceptionCaught") e: Throwable) {
        SeldaroLogger.e("CartNetwork", "clearCart failed", e)
        onResult(null)
    }
}
