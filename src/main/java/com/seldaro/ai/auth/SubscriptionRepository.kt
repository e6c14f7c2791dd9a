package com.seldaro.ai.auth

import kotlinx.coroutines.flow.StateFlow

interface SubscriptionRepository {
    /** Emits the current subscription. */
    val subscription: StateFlow<Subscription>

    /** Fetches the subscription again. Returns the fresh state. */
    suspend fun refresh(): Subscription

    /**
     * Asks for a checkout URL for [tier].
     * Returns null when the response carried no URL.
     */
    suspend fun startCheckout(tier: SubscriptionTier): String?

    /**
     * Same as [startCheckout] but with a structured outcome. The default
     * implementation maps a null or blank URL to [CheckoutStart.Unavailable].
     */
    suspend fun startCheckoutDetailed(tier: SubscriptionTier): CheckoutStart {
        // Exceptions from startCheckout propagate. Only a null or blank result becomes
        // Unavailable.
        val url = startCheckout(tier)
        // Blank is treated like null, so Ready always carries a non-blank URL.
        return if (!url.isNullOrBlank()) {
            CheckoutStart.Ready(url)
        } else {
            CheckoutStart.Unavailable("the billing service did not return a checkout URL")
        }
    }
}
