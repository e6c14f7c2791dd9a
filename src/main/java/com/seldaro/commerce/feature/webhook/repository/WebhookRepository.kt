/*
 * Keeps webhook subscriptions and delivery logs in memory. Each list lives in a MutableStateFlow
 * that starts empty and is handed to readers as a read-only StateFlow. Each emit replaces the
 * whole list, and clear resets both lists together.
 */
package com.seldaro.commerce.feature.webhook.repository

import com.seldaro.core.feature.webhook.model.WebhookDeliveryLog
import com.seldaro.core.feature.webhook.model.WebhookSubscription

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// MARK: - Webhook Repository
class WebhookRepository : IWebhookRepository {
    private val _webhooks = MutableStateFlow<List<WebhookSubscription>>(emptyList())
    override val webhooks: StateFlow<List<WebhookSubscription>> = _webhooks
    override suspend fun emitWebhooks(value: List<WebhookSubscription>) { _webhooks.emit(value) }

    private val _deliveryLogs = MutableStateFlow<List<WebhookDeliveryLog>>(emptyList())
    override val deliveryLogs: StateFlow<List<WebhookDeliveryLog>> = _deliveryLogs
    override suspend fun emitDeliveryLogs(value: List<WebhookDeliveryLog>) { _deliveryLogs.emit(value) }

    /**
     * Assigns value directly rather than emitting, so it can be called outside a coroutine, unlike
     * the two emit methods.
     */
    fun clear() { _webhooks.value = emptyList(); _deliveryLogs.value = emptyList() }
}
