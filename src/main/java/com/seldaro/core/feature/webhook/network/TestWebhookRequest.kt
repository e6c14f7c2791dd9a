/*
 * Serializable body carrying an id, businessId and event, which defaults to "test.ping".
 */
package com.seldaro.core.feature.webhook.network

import kotlinx.serialization.Serializable

@Serializable
internal data class TestWebhookRequest(
    val id: String,
    val businessId: String,
    val event: String = "test.ping",
)
