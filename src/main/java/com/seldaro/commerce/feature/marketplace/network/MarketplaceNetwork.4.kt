package com.seldaro.commerce.feature.marketplace.network

import com.seldaro.core.feature.marketplace.model.MarketplaceOrder
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.util.concurrent.CancellationException

class MarketplaceNetwork : IMarketplaceNetwork {

    private val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed request from cancelling the scope and the other requests in
     * flight. onResult runs on a Dispatchers.Default thread, not the caller's thread.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("MarketplaceNetwork"),
    )

    companion object {
        // Resolved from the root Koin scope.
        fun shared(): MarketplaceNetwork = KoinPlatform.getKoin().get<MarketplaceNetwork>()
    }

    // ── Orders ────────────────────────────────────────────────────────────────

    /** GET orders → list of orders, or null on failure */
    override fun getOrders(onResult: (List<MarketplaceOrder>?) -> Unit) {
        // onResult is called exactly once per call, with null on any failure. If the scope is
        // cancelled, it is never called.
        scope.launch {
            try {
                val path = url("orders")
                val response: HttpResponse = seldaroClient.get(path)
                val body = response.bodyAsText()
                // The blank check comes before the status check, so an empty error response is
                // logged as blank rather than by its HTTP code.
                if (body.isBlank()) {
                    SeldaroLogger.e("MarketplaceNetwork", "getOrders: blank response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("MarketplaceNetwork", "getOrders: success")
                if (response.status.isSuccess()) {
                    // The nullable type lets a literal JSON null body come back as null instead of
                    // throwing.
                    val items = json.decodeFromString<List<MarketplaceOrder>?>(body)
                    onResult(items)
                } else {
                    SeldaroLogger.e("MarketplaceNetwork", "getOrders: HTTP ${response.status.value}")
                    onResult(null)
                }
            } catch (e: Throwable) {
                // Rethrown so coroutine cancellation propagates instead of being reported as a
                // failed request.
                if (e is CancellationException) throw e
                SeldaroLogger.e("MarketplaceNetwork", "getOrders failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    /** GET orders/{orderId} → the order, or null on failure */
    override fun getOrderDetail(orderId: String, onResult: (MarketplaceOrder?) -> Unit) {
        scope.launch {
            try {
                val path = url("orders", orderId)
                val response: HttpResponse = seldaroClient.get(path)
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e("MarketplaceNetwork", "getOrderDetail: blank response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("MarketplaceNetwork", "getOrderDetail: success")
                if (response.status.isSuccess()) {
                    onResult(json.decodeFromString<MarketplaceOrder?>(body))
                } else {
                    SeldaroLogger.e("MarketplaceNetwork", "getOrderDetail: HTTP ${response.status.value}")
                    onResult(null)
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("MarketplaceNetwork", "getOrderDetail failed: ${e.message}", e)
                onResult(null)
            }
        }
    }
}
