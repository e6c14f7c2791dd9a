package com.seldaro.commerce.feature.wishlist.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.wishlist.network.DeleteWishlistRequest
import com.seldaro.core.feature.wishlist.network.UpdateWishlistRequest
import com.seldaro.core.feature.wishlist.network.WishlistResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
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
import kotlinx.serialization.json.Json

/**
 * Sends wishlist update and delete requests and passes the decoded result to a callback.
 */
class WishlistNetwork : IWishlistNetwork {
    private val json: Json = AppJson.json

    companion object {
        /**
         * Resolves the instance from the Koin container.
         */
        fun shared(): WishlistNetwork = SeldaroKoin.get<WishlistNetwork>()
    }

    override suspend fun update(request: UpdateWishlistRequest?, onResult: (WishlistResponse?) -> Unit) {
        val TAG = "WishlistNetwork"
        val apiPath = SeldaroConfig.shared().getRestApiEndPointFor("/api/wishlist/", "UPDATE")

        try {
            // A fresh key is made on every call, so each invocation counts as a separate request.
            val idempotencyKey = IdempotencyKey.fresh()

            // The request is sent even when it is null.
            val response = seldaroClient.post(apiPath) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val payload = response.bodyAsText()

            // A blank body gives null before the status is looked at, so the HTTP code is never
            // logged in that case.
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "update: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "update: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // With the nullable serializer, a JSON null body decodes to null instead of throwing.
            val parsed = json.decodeFromString(WishlistResponse.serializer().nullable, payload)
            onResult(parsed)

        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine stops rather than reporting a result. Any
            // other error, including a body that fails to decode, ends in onResult(null).
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun delete(request: DeleteWishlistRequest?, onResult: (WishlistResponse?) -> Unit) {
        val TAG = "WishlistNetwork"
        val apiPath = SeldaroConfig.shared().getRestApiEndPointFor("/api/wishlist/", "DELETE")

        try {
            val idempotencyKey = IdempotencyKey.fresh()

            // Delete is sent as a POST too. It differs from update only by the "DELETE" endpoint
            // key.
            val response = seldaroClient.post(apiPath) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val payload = response.bodyAsText()

            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "delete: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "delete: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            val parsed = json.decodeFromString(WishlistResponse.serializer().nullable, payload)
            onResult(parsed)

        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

}
