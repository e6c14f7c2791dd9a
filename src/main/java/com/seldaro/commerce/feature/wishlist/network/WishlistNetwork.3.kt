package com.seldaro.commerce.feature.wishlist.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.wishlist.network.AddWishlistItemRequest
import com.seldaro.core.feature.wishlist.network.RemoveWishlistItemRequest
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
import org.koin.mp.KoinPlatform

/**
 * Sends the wishlist add and remove requests through the shared HTTP client
 * and decodes the replies with the app JSON.
 */
internal class WishlistNetwork : IWishlistNetwork {

    companion object {
        /**
         * Looked up in Koin on each call, so WishlistNetwork must be registered there first or
         * this throws.
         */
        fun shared(): WishlistNetwork = KoinPlatform.getKoin().get<WishlistNetwork>()
    }

    private val json = AppJson.json

    override suspend fun addItem(request: AddWishlistItemRequest?, onResult: (WishlistResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            baseURL = "/api/wishlist/",
            endPoint = "ADD_ITEM",
        )
        try {
            val result = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
                // A new key is made on every call, so two calls with the same request carry
                // different keys.
                header("Idempotency-Key", IdempotencyKey.fresh())
            }
            val respText = result.bodyAsText()
            // A blank body yields null whatever the status, so the status is only checked when
            // there is text to decode.
            if (respText.isBlank()) {
                SeldaroLogger.e("WishlistNetwork", "addItem: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d("WishlistNetwork", "addItem: success")
                if (!result.status.isSuccess()) {
                    SeldaroLogger.e("WishlistNetwork", "addItem: HTTP ${result.status.value}")
                    onResult(null)
                } else {
                    // Decoding errors fall through to the Throwable catch below, so malformed JSON
                    // is reported as null rather than thrown.
                    onResult(json.decodeFromString<WishlistResponse?>(respText))
                }
            }
        } catch (e: CancellationException) {
            // Rethrown before the Throwable catch so that coroutine cancellation still reaches the
            // caller instead of being turned into a null result.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("WishlistNetwork", "addItem failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun removeItem(request: RemoveWishlistItemRequest?, onResult: (WishlistResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            baseURL = "/api/wishlist/",
            endPoint = "REMOVE_ITEM",
        )
        try {
            val result = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
                header("Idempotency-Key", IdempotencyKey.fresh())
            }
            val respText = result.bodyAsText()
            // Same order as addItem: a blank body, then a failing status, then a decoding error
            // each end in null.
            if (respText.isBlank()) {
                SeldaroLogger.e("WishlistNetwork", "removeItem: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d("WishlistNetwork", "removeItem: success")
                if (!result.status.isSuccess()) {
                    SeldaroLogger.e("WishlistNetwork", "removeItem: HTTP ${result.status.value}")
                    onResult(null)
                } else {
                    onResult(json.decodeFromString<WishlistResponse?>(respText))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("WishlistNetwork", "removeItem failed: ${e.message}", e)
            onResult(null)
        }
    }
}
