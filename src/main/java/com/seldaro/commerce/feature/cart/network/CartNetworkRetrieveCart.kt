/*
 * Posts the user, business and store ids as JSON to the cart retrieve endpoint and passes the
 * decoded cart, or null, to the callback instead of returning it. Blank bodies, non-success
 * statuses and thrown errors all become a null result, while cancellation is rethrown.
 */
package com.seldaro.commerce.feature.cart.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.cart.network.RetrieveCartItemsResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.UserBusinessStoreRequest
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Retrieve the **server-side** cart for the (userId, businessId, storeId)
 * tuple. The response, if the body is not blank and the status is a
 * success, deserialises into [RetrieveCartItemsResponse]; otherwise
 * [onResult] receives `null`.
 *
 * The body shape is [UserBusinessStoreRequest].
 */
internal suspend fun CartNetwork.retrieveCart(
    onResult: (RetrieveCartItemsResponse?) -> Unit,
    userId: String,
    businessId: String,
    storeId: String,
) {
    // Resolved before the try block, so a failure while building the endpoint reaches the caller
    // instead of producing a null result.
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/cart/", "retrieve")
    try {
        // A new key is generated on every call, so each call sends its own key rather than reusing
        // one.
        val idempotencyKey = IdempotencyKey.fresh()
        val client = seldaroClient
        val builder = HttpRequestBuilder().apply {
            method = HttpMethod.Post
            url(endpoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(
                UserBusinessStoreRequest(
                    userId = userId,
                    businessId = businessId,
                    storeId = storeId,
                )
            )
            method = HttpMethod.Post
        }
        val response = HttpStatement(builder, client).execute()
        val text = response.bodyAsText()
        // Checked before the status, so a failed response with an empty body yields null without
        // being logged.
        if (text.isBlank()) {
            onResult(null)
            return
        }
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("CartNetwork", "retrieveCart: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // Decoding to a nullable type lets a JSON null body give a null result; malformed JSON
        // throws and is handled by the catch below.
        onResult(json.decodeFromString<RetrieveCartItemsResponse?>(text))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        SeldaroLogger.e("CartNetwork", "retrieveCart failed", e)
        onResult(null)
    }
}
