/*
 * Carries decoded subscription data, either a page of subscriptions with total, page, limit and
 * hasMore counters, or a single subscription.
 */
package com.seldaro.core.feature.subscription.network

import com.seldaro.core.feature.subscription.model.Subscription
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON without a key still decodes.
 */
@Serializable
data class SubscriptionPayload(
    val subscriptions: List<Subscription> = emptyList(),
    val subscription: Subscription? = null,
    val total: Long = 0L,
    val page: Int = 1,
    val limit: Int = 50,
    val hasMore: Boolean = false
)
