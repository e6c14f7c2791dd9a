/*
 * Serializable paged request for one user's subscriptions, optionally narrowed by business and
 * status.
 */
package com.seldaro.core.feature.subscription.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveSubscriptionsRequest(
    val userId: String,
    val businessId: String? = null,
    val status: String? = null,
    val page: Int = 1,
    val limit: Int = 50
)
