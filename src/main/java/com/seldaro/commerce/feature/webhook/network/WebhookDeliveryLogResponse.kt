package com.seldaro.commerce.feature.webhook.network

import com.seldaro.core.feature.webhook.network.WebhookDeliveryLogPayload
import kotlinx.serialization.Serializable

/** Envelope of the delivery-logs call: one page of a webhook's delivery attempts. */
@Serializable
data class WebhookDeliveryLogResponse(val status: String = "", val message: String = "", val payload: WebhookDeliveryLogPayload? = null)
