/*
 * Serializable page of webhook delivery logs with paging counters.
 */
package com.seldaro.core.feature.webhook.network

import com.seldaro.core.feature.webhook.model.WebhookDeliveryLog
import kotlinx.serialization.Serializable

/**
 * Defaults let missing JSON keys decode as an empty first page with limit 50.
 */
@Serializable
data class WebhookDeliveryLogPayload(
    val logs: List<WebhookDeliveryLog> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    val limit: Int = 50,
    val hasMore: Boolean = false,
)
