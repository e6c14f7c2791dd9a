/*
 * Holds webhook event name constants, each equal to its own name, plus a slash-terminated
 * subscription API path.
 */
package com.seldaro.core.feature.webhook.event

object WebhookEvent {
    const val LIST = "LIST"
    const val SUBSCRIBE = "SUBSCRIBE"
    const val UNSUBSCRIBE = "UNSUBSCRIBE"
    const val TEST = "TEST"
    const val DELIVERY_LOGS = "DELIVERY_LOGS"

    const val api = "/api/webhook-subscription/"
}
