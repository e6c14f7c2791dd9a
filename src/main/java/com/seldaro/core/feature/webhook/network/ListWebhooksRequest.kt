/*
 * Serializable paging request for one business, defaulting to page 1 with a limit of 50.
 */
package com.seldaro.core.feature.webhook.network

import kotlinx.serialization.Serializable

@Serializable
data class ListWebhooksRequest (
    val businessId: String,
    val page: Int = 1,
    val limit: Int = 50
)
