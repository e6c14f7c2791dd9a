/*
 * Keeps the current subscription in a local state flow that set replaces and observers read;
 * checkout and refresh do no remote work.
 */
package com.seldaro.ai.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Seeded in-memory implementation. */
class InMemorySubscriptionRepository(
    initial: Subscription = Subscription.Free,
) : SubscriptionRepository {

    private val state = MutableStateFlow(initial)
    override val subscription: StateFlow<Subscription> = state.asStateFlow()

    /**
     * No checkout is ever started here, so callers always get null.
     */
    override suspend fun startCheckout(tier: SubscriptionTier): String? = null

    override suspend fun refresh(): Subscription = state.value

    /** Directly sets the current snapshot. */
    fun set(snapshot: Subscription) { state.value = snapshot }
}
