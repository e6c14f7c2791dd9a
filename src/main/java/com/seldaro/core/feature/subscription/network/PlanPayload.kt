/*
 * Serializable plan result holding a list of plans, a single plan, or both, plus paging counters.
 */
package com.seldaro.core.feature.subscription.network

import com.seldaro.core.feature.subscription.model.SubscriptionPlan
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes.
 */
@Serializable
data class PlanPayload(
    val plans: List<SubscriptionPlan> = emptyList(),
    val plan: SubscriptionPlan? = null,
    val total: Long = 0,
    val page: Int = 1,
    val limit: Int = 50,
    val hasMore: Boolean = false
)
