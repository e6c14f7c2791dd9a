package com.seldaro.commerce.feature.marketplace.network

import com.seldaro.core.feature.marketplace.model.CheckoutRequest
import com.seldaro.core.feature.marketplace.model.MarketplaceOrder
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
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
import org.koin.mp.KoinPlatform

class MarketplaceNetwork : IMarketplaceNetwork {
    private val json = AppJson.json
    /**
     * SupervisorJob keeps one failed request from cancelling the others started on this scope.
     * onResult callbacks run on a Dispatchers.Default thread, not the caller's.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("MarketplaceNetwork"))

    companion object {
        /**
         * Shared marketplace network instance
         * Delegates to the Koin root scope
         */
        fun shared(): MarketplaceNetwork = KoinPlatform.getKoin().get()
    }

    override fun clearCart(onResult: (Boolean) -> Unit) {
        scope.launch {
            try {
                val response: HttpResponse = seldaroClient
                    .delete(url("cart/clear"))
                // Only 2xx counts as cleared. Any other status reports false without throwing.
                when (response.status.value) {
                    in 200..299 -> {
                        SeldaroLogger.d("MarketplaceNetwork", "clearCart: success")
                        onResult(true)
                    }
                    else -> {
                        SeldaroLogger.e("MarketplaceNetwork", "clearCart: unexpected status ${response.status.value}")
                        onResult(false)
                    }
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine stops instead of reporting false.
                // onResult is then never called.
                if (e is CancellationException) throw e
                SeldaroLogger.e("MarketplaceNetwork", "clearCart failed: ${e.message}", e)
                onResult(false)
            }
        }
    }

    override fun checkout(request: CheckoutRequest, onResult: (MarketplaceOrder?) -> Unit) {
        scope.launch {
            try {
                val key = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient
                    .post(url("checkout")) {
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", key)
                        setBody(json.encodeToString(CheckoutRequest.serializer(), request))
                    }
                val bodyText = response.bodyAsText()
                // This runs before the status check, so a blank error response is logged as blank
                // rather than by its HTTP status.
                if (bodyText.isBlank()) {
                    SeldaroLogger.e("MarketplaceNetwork", "checkout: blank response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("MarketplaceNetwork", "checkout: success")
                when {
                    // The nullable serializer turns a literal JSON null body into a null order.
                    // Malformed JSON throws and ends up in the catch, which also reports null.
                    response.status.isSuccess() -> onResult(
                        json.decodeFromString(
                            MarketplaceOrder.serializer().nullable,
                            bodyText
                        )
                    )
                    else -> {
                        SeldaroLogger.e("MarketplaceNetwork", "checkout: HTTP ${response.status.value}")
                        onResult(null)
                    }
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown rather than reported as null, so onResult is skipped
                // when the scope is cancelled.
                if (e is CancellationException) throw e
                SeldaroLogger.e("MarketplaceNetwork", "checkout failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

}
