/*
 * One serializable payload shape combines a single webhook, a list of webhooks, a signing secret,
 * delete and test-delivery flags, and paging fields.
 */
package com.seldaro.core.feature.webhook.network

import com.seldaro.core.feature.webhook.model.WebhookSubscription
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode JSON that carries only some
 * fields; an absent page becomes 1 and an absent limit becomes 50.
 */
@Serializable
data class WebhookSubscriptionPayload(
    val webhook: WebhookSubscription? = null,
    val webhooks: List<WebhookSubscription> = emptyList(),
    val signingSecret: String = "",
    val deleted: Boolean = false,
    val testDelivered: Boolean = false,
    val total: Long = 0L,
    val page: Int = 1,
    val limit: Int = 50,
    val hasMore: Boolean = false,
)
