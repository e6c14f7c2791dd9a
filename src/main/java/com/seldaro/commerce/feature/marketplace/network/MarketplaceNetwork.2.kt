package com.seldaro.commerce.feature.marketplace.network

import com.seldaro.core.feature.marketplace.model.CartSummary
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.put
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
        /** Returns the instance registered in the root Koin scope. */
        fun shared(): MarketplaceNetwork =
            KoinPlatform.getKoin().get<MarketplaceNetwork>()
    }

    private val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed request from cancelling the others launched here; anything
     * uncaught goes to the logging handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("MarketplaceNetwork")
    )

    /**
     * onResult runs on a Dispatchers.Default thread, not the caller's thread; every failure path
     * reports null.
     */
    override fun updateCartItem(request: UpdateCartItemRequest, onResult: (CartSummary?) -> Unit) {
        scope.launch {
            try {
                // A new key is generated inside each call, so separate calls never share one.
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.put(url("cart/update")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(UpdateCartItemRequest.serializer(), request))
                }
                val body = response.bodyAsText()
                // The blank-body check runs before the status check, so a blank error response is
                // logged as blank, not by status code.
                if (body.isBlank()) {
                    SeldaroLogger.e("MarketplaceNetwork", "updateCartItem: blank response")
                    onResult(null); return@launch
                }
                SeldaroLogger.d("MarketplaceNetwork", "updateCartItem: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("MarketplaceNetwork", "updateCartItem: HTTP ${response.status.value}")
                    onResult(null); return@launch
                }
                // The nullable serializer lets a JSON null body produce a null result instead of
                // throwing.
                onResult(json.decodeFromString(CartSummary.serializer().nullable, body))
            } catch (e: CancellationException) {
                // Rethrowing keeps coroutine cancellation propagating; otherwise the Throwable
                // catch below would log it as a failure and still call onResult.
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e("MarketplaceNetwork", "updateCartItem failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    override fun removeFromCart(productId: String, onResult: (CartSummary?) -> Unit) {
        scope.launch {
            try {
                val response = seldaroClient.delete(url("cart/remove", productId))
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e("MarketplaceNetwork", "removeFromCart: blank response")
                    onResult(null); return@launch
                }
                SeldaroLogger.d("MarketplaceNetwork", "removeFromCart: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("MarketplaceNetwork", "removeFromCart: HTTP ${response.status.value}")
                    onResult(null); return@launch
                }
                onResult(json.decodeFromString(CartSummary.serializer().nullable, body))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e("MarketplaceNetwork", "removeFromCart failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

}
