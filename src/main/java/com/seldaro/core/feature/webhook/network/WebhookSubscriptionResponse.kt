/*
 * Serializable reply holding a status, a message and an optional subscription payload; each field
 * has a default, so absent keys decode as empty strings or null.
 */
package com.seldaro.core.feature.webhook.network

import kotlinx.serialization.Serializable

@Serializable
data class WebhookSubscriptionResponse(val status: String = "", val message: String = "", val payload: WebhookSubscriptionPayload? = null)
