package com.seldaro.commerce.feature.marketplace.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.marketplace.model.CartSummary
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class MarketplaceNetwork : IMarketplaceNetwork {

    companion object {
        private const val TAG = "MarketplaceNetwork"
        fun shared(): MarketplaceNetwork {
            return KoinPlatform.getKoin().get()
        }
    }

    private val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls, and
     * onResult runs on a Dispatchers.Default thread, not the caller's.
     */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    /**
     * Segments are joined with "/", so url("cart", "add") and url("cart/add") both give
     * "cart/add".
     */
    private fun url(vararg segments: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/marketplace/", segments.joinToString("/"))

    /** Fetches the cart; passes null on a blank response, an HTTP error or a failure. */
    override fun getCart(onResult: (CartSummary?) -> Unit) {
        scope.launch {
            try {
                val client = getSeldaroClient()
                val response = client.get(url("cart"))
                val body = response.bodyAsText()

                val decoded: CartSummary? = run {
                    // The blank check runs before the status check, so a blank error response logs
                    // "blank response" rather than its HTTP code.
                    if (body.isBlank()) {
                        SeldaroLogger.e(TAG, "getCart: blank response")
                        return@run null
                    }
                    SeldaroLogger.d(TAG, "getCart: success")
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "getCart: HTTP ${response.status.value}")
                        return@run null
                    }
                    // The nullable serializer turns a literal JSON null body into a null cart;
                    // malformed JSON throws and is caught below.
                    json.decodeFromString(CartSummary.serializer().nullable, body)
                }
                onResult(decoded)
            } catch (t: Throwable) {
                // Cancellation is rethrown so a cancelled launch stops instead of reporting a null
                // cart through onResult.
                if (t is CancellationException) throw t
                SeldaroLogger.e(TAG, "getCart failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /** Adds an item to the cart, sending a fresh Idempotency-Key with each call. */
    override fun addToCart(request: AddToCartRequest, onResult: (CartSummary?) -> Unit) {
        scope.launch {
            try {
                // The key is made once per call, so the header carries the same key for this
                // request and a different key for every later call.
                val idempotencyKey = IdempotencyKey.fresh()
                val client = getSeldaroClient()
                val response = client.post(url("cart/add")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(AddToCartRequest.serializer(), request))
                }
                val body = response.bodyAsText()

                val decoded: CartSummary? = run {
                    if (body.isBlank()) {
                        SeldaroLogger.e(TAG, "addToCart: blank response")
                        return@run null
                    }
                    SeldaroLogger.d(TAG, "addToCart: success")
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "addToCart: HTTP ${response.status.value}")
                        return@run null
                    }
                    json.decodeFromString(CartSummary.serializer().nullable, body)
                }
                onResult(decoded)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                SeldaroLogger.e(TAG, "addToCart failed: ${t.message}", t)
                onResult(null)
            }
        }
    }
}
