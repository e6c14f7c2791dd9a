/*
 * Describes the webhook state store. Subscriptions and delivery logs are each exposed as a
 * read-only StateFlow and changed through their matching suspending emit method.
 */
package com.seldaro.commerce.feature.webhook.repository

import com.seldaro.core.feature.webhook.model.WebhookDeliveryLog
import com.seldaro.core.feature.webhook.model.WebhookSubscription

import kotlinx.coroutines.flow.StateFlow

interface IWebhookRepository {
    val webhooks: StateFlow<List<WebhookSubscription>>
    suspend fun emitWebhooks(value: List<WebhookSubscription>)
    val deliveryLogs: StateFlow<List<WebhookDeliveryLog>>
    suspend fun emitDeliveryLogs(value: List<WebhookDeliveryLog>)
}
