/*
 * Turns callback-style analytics calls into suspending calls that return the delivered value. Each
 * method builds a request from its arguments, passes it to the matching network method with a
 * callback that completes a CompletableDeferred, and then awaits that deferred. The network
 * instance is fetched once at construction, so Koin must already have it registered. The calls
 * share no other state.
 */
package com.seldaro.commerce.feature.analytics.handler

import com.seldaro.commerce.feature.analytics.network.CommerceAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.network.AnalyticsAggregationRequest
import com.seldaro.core.feature.analytics.network.CustomerStats
import com.seldaro.core.feature.analytics.network.HourBucket
import com.seldaro.core.feature.analytics.network.OrderPoint
import com.seldaro.core.feature.analytics.network.PopularHoursRequest
import com.seldaro.core.feature.analytics.network.RevenuePoint
import com.seldaro.core.feature.analytics.network.TopSellersRequest
import com.seldaro.core.feature.product.model.Product
import kotlinx.coroutines.CompletableDeferred
import org.koin.mp.KoinPlatform

/**
 * Exposes coroutine-friendly `suspend` wrappers over the callback-based
 * [CommerceAnalyticsNetwork], which is resolved from the Koin root scope.
 */
class CommerceAnalyticsHandler {
    /**
     * Resolved eagerly during construction; Koin's get throws if no CommerceAnalyticsNetwork
     * definition is registered.
     */
    private val network: CommerceAnalyticsNetwork =
        KoinPlatform.getKoin().get<CommerceAnalyticsNetwork>()

    suspend fun revenue(businessId: String, period: String): List<RevenuePoint> {
        val deferred = CompletableDeferred<List<RevenuePoint>>()
        // If the network invokes the callback more than once, only the first value is kept,
        // because later complete calls return false.
        network.revenue(AnalyticsAggregationRequest(businessId, period)) { deferred.complete(it) }
        // Suspends until the callback fires; if it never fires, this waits until the calling
        // coroutine is cancelled.
        return deferred.await()
    }

    suspend fun orders(businessId: String, period: String): List<OrderPoint> {
        val deferred = CompletableDeferred<List<OrderPoint>>()
        network.orders(AnalyticsAggregationRequest(businessId, period)) { deferred.complete(it) }
        return deferred.await()
    }

    suspend fun customers(businessId: String, period: String): CustomerStats? {
        val deferred = CompletableDeferred<CustomerStats?>()
        // A null from the network passes straight through as the nullable result.
        network.customers(AnalyticsAggregationRequest(businessId, period)) { stats -> deferred.complete(stats) }
        return deferred.await()
    }

    suspend fun popularHours(businessId: String): List<HourBucket> {
        val deferred = CompletableDeferred<List<HourBucket>>()
        network.popularHours(PopularHoursRequest(businessId)) { deferred.complete(it) }
        return deferred.await()
    }

    suspend fun topSellers(businessId: String, limit: Int): List<Product> {
        val deferred = CompletableDeferred<List<Product>>()
        // The limit is forwarded as given inside TopSellersRequest, with no range check here.
        network.topSellers(TopSellersRequest(businessId, limit)) { deferred.complete(it) }
        return deferred.await()
    }

    companion object {
        /**
         * Resolves the shared handler from the Koin root scope.
         */
        fun shared(): CommerceAnalyticsHandler = KoinPlatform.getKoin().get<CommerceAnalyticsHandler>()
    }
}
