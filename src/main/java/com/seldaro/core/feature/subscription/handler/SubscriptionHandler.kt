/*
 * Caches the current subscription in a state flow and answers paywall and quota checks from it.
 * refresh fills the cache from the network with the first ACTIVE or TRIALING entry, and clear
 * empties it.
 */
package com.seldaro.core.feature.subscription.handler

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.subscription.model.Subscription
import com.seldaro.core.feature.subscription.network.SubscriptionNetwork
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SubscriptionHandler {
    private val _current = MutableStateFlow<Subscription?>(null)
    val current: StateFlow<Subscription?> = _current

    /**
     * hasFeature always allows keys not listed here.
     */
    var paywallFeatures: Set<String> = emptySet()
    /**
     * A resource missing from this map falls back to Int.MAX_VALUE, so it is effectively
     * unlimited.
     */
    var freeTierLimits: Map<String, Int> = emptyMap()

    fun hasFeature(key: String): Boolean {
        if (key !in paywallFeatures) return true
        val sub = _current.value ?: return false
        // A TRIALING subscription does not unlock paywalled features; only ACTIVE with a non-blank
        // plan does.
        return sub.status == "ACTIVE" && sub.planId.isNotBlank()
    }

    fun canAdd(resource: String, currentCount: Int): CanAddResult {
        val sub = _current.value
        val limit = freeTierLimits[resource] ?: Int.MAX_VALUE
        // An active paid plan lifts all free-tier limits
        if (sub?.status == "ACTIVE" && sub.planId.isNotBlank()) return CanAddResult.Allowed(null)
        // Example: limit 3 with currentCount 2 gives Allowed(3); currentCount 3 gives Blocked(3).
        return if (currentCount < limit) CanAddResult.Allowed(limit) else CanAddResult.Blocked(limit)
    }

    fun refresh(userId: String, onResult: (Subscription?) -> Unit = {}) {
        // A blank id clears the cache without a network call.
        if (userId.isBlank()) {
            _current.value = null
            onResult(null)
            return
        }
        SubscriptionNetwork.shared().retrieveMine(userId) { response ->
            val picked = response?.payload?.subscriptions?.firstOrNull {
                it.status == "ACTIVE" || it.status == "TRIALING"
            }
            // A null response or no matching entry stores null.
            _current.value = picked
            onResult(picked)
        }
    }

    fun clear() { _current.value = null }

    internal fun applyForTest(sub: Subscription?) { _current.value = sub }

    companion object {
        fun shared(): SubscriptionHandler = SeldaroKoin.get()
    }
}
