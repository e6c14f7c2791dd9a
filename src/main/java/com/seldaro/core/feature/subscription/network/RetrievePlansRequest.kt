/*
 * Serializable paged request for one business's plans, defaulting to page 1 with 50 per page.
 */
package com.seldaro.core.feature.subscription.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrievePlansRequest(
    val businessId: String,
    val page: Int = 1,
    val limit: Int = 50
)
