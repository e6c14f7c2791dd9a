/*
 * Holds one message template for a business event, such as a placed order, with a title and body
 * that can contain placeholders like {{name}}. Channel and event are plain strings, so the
 * companion's constants are the known values but not the only ones allowed, and create builds a
 * template from the common fields.
 */
package com.seldaro.core.feature.notification.template.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * 📬 NotificationTemplate — Context-aware messaging templates
 *
 * Systems can send messages on various lifecycle events.
 * Messages contain variables (e.g. {{customer_name}}, {{order_number}}).
 */
@Serializable
data class NotificationTemplate(
    val businessId: String = "",
    val name: String = "",
    val event: String = "",
    val channel: String = CHANNEL_PUSH,
    val subject: String = "",
    val title: String = "",
    val body: String = "",
    val htmlBody: String = "",
    val variables: List<String> = emptyList(),     // [{{name}}, {{amount}}]
    val language: String = "en",
    val isActive: Boolean = true,
    val isDefault: Boolean = false,
) : BaseDataClass() {
    companion object {
        /**
         * PUSH is the default channel for both the constructor and create.
         */
        const val CHANNEL_PUSH = "PUSH"
        const val CHANNEL_EMAIL = "EMAIL"
        const val CHANNEL_SMS = "SMS"
        const val CHANNEL_WHATSAPP = "WHATSAPP"
        const val CHANNEL_IN_APP = "IN_APP"

        /**
         * Event codes are stored as-is in the event field.
         */
        const val EVENT_ORDER_PLACED = "ORDER_PLACED"
        const val EVENT_ORDER_SHIPPED = "ORDER_SHIPPED"
        const val EVENT_ORDER_DELIVERED = "ORDER_DELIVERED"
        const val EVENT_PAYMENT_RECEIVED = "PAYMENT_RECEIVED"
        const val EVENT_LOW_STOCK = "LOW_STOCK"
        const val EVENT_REVIEW_RECEIVED = "REVIEW_RECEIVED"

        /**
         * Subject, htmlBody, language and isActive keep their defaults; create("b1", "Shipped",
         * EVENT_ORDER_SHIPPED) gives channel "PUSH", an empty body and isDefault false.
         */
        fun create(
            businessId: String, name: String, event: String,
            channel: String = CHANNEL_PUSH, title: String = "",
            body: String = "", variables: List<String> = emptyList()
        ) = NotificationTemplate(
            businessId = businessId, name = name, event = event,
            channel = channel, title = title, body = body,
            variables = variables, isDefault = false
        )
    }
}
