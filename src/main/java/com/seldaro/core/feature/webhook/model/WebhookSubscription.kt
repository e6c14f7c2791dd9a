/*
 * Holds one business's webhook endpoint as a serializable record, with its subscribed event names
 * and secret fields, and offers a factory for new subscriptions.
 */
package com.seldaro.core.feature.webhook.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a no-argument instance is active, with empty strings, no events
 * and an id from uniqueId().
 */
@Serializable
data class WebhookSubscription(
    override var id: String = com.seldaro.core.extension.uniqueId(),
    val businessId: String = "",
    val url: String = "",
    val events: List<String> = emptyList(),
    val secret: String = "",
    val secretPrefix: String = "",
    val label: String = "",
    val isActive: Boolean = true
) : BaseDataClass() {
    companion object {
        // An empty event list is stored as the wildcard "*".
        fun create(
            businessId: String,
            url: String,
            events: List<String> = listOf("*"),
            label: String = ""
        ): WebhookSubscription {
            // Secret and secretPrefix stay empty and isActive stays true here, and a subscription
            // built through create never has an empty events list.
            return WebhookSubscription(
                businessId = businessId,
                url = url,
                events = if (events.isEmpty()) listOf("*") else events,
                label = label
            )
        }
    }
}
