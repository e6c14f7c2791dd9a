/*
 * Serializable paging request keyed by business and webhook IDs, defaulting to page 1 with a limit
 * of 50.
 */
package com.seldaro.core.feature.webhook.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveDeliveryLogsRequest (
    val webhookId: String = "",
    val businessId: String,
    val page: Int = 1,
    val limit: Int = 50
)
