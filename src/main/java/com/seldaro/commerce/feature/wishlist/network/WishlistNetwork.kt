package com.seldaro.commerce.feature.wishlist.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.wishlist.network.CreateWishlistRequest
import com.seldaro.core.feature.wishlist.network.RetrieveWishlistsRequest
import com.seldaro.core.feature.wishlist.network.WishlistResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

// Posts wishlist requests to the REST endpoint and passes the parsed response,
// or null on any failure, to the callback.
class WishlistNetwork : IWishlistNetwork {

    companion object {
        /**
         * Throws if WishlistNetwork is not registered with Koin.
         */
        fun shared(): WishlistNetwork {
            return KoinPlatform.getKoin().get<WishlistNetwork>()
        }
    }

    private val json: Json = AppJson.json

    override suspend fun create(
        request: CreateWishlistRequest?,
        onResult: (WishlistResponse?) -> Unit,
    ) {
        // Resolved outside the try, so a failure here reaches the caller instead of becoming
        // onResult(null).
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/wishlist/", "CREATE")
        try {
            // A new key on every call, so calling create again sends a new key rather than reusing
            // one.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.request(endpoint) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                
                setBody(request)

                header("Idempotency-Key", idempotencyKey)
            }

            val payload = response.bodyAsText()

            // Checked before the status, so an error status with an empty body is logged as a
            // missing payload, not by its HTTP code.
            if (payload.isBlank()) {
                SeldaroLogger.e("WishlistNetwork", "create: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("WishlistNetwork", "create: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("WishlistNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // A malformed body throws into the catch and yields null; a literal JSON null also
            // decodes to null.
            val result: WishlistResponse? = json.decodeFromString<WishlistResponse?>(payload)

            onResult(result)

        } catch (e: Throwable) {

            // Cancellation must be rethrown: the catch takes every Throwable, and swallowing this
            // would keep a cancelled coroutine running and call onResult(null).
            if (e is CancellationException) throw e

            SeldaroLogger.e("WishlistNetwork", "create failed: ${e.message}", e)

            onResult(null)
        }
    }

    override suspend fun retrieve(
        request: RetrieveWishlistsRequest?,
        onResult: (WishlistResponse?) -> Unit,
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/wishlist/", "RETRIEVE")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.request(endpoint) {
                // Retrieve also uses POST, since the request is sent as a JSON body.
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                
                setBody(request)

                header("Idempotency-Key", idempotencyKey)
            }

            val payload = response.bodyAsText()

            if (payload.isBlank()) {
                SeldaroLogger.e("WishlistNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("WishlistNetwork", "retrieve: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("WishlistNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            val result: WishlistResponse? = json.decodeFromString<WishlistResponse?>(payload)

            onResult(result)

        } catch (e: Throwable) {

            if (e is CancellationException) throw e

            SeldaroLogger.e("WishlistNetwork", "retrieve failed: ${e.message}", e)

            onResult(null)
        }
    }

}
