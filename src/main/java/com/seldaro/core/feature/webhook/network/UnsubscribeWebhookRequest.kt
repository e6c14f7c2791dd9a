/*
 * Serializable pair naming a webhook by id and the business id it belongs to.
 */
package com.seldaro.core.feature.webhook.network

import kotlinx.serialization.Serializable

@Serializable
data class UnsubscribeWebhookRequest(
    val id: String,
    val businessId: String,
)
