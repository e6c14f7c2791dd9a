package com.seldaro.core.feature.webhook.network

import kotlinx.serialization.Serializable

// ── Request bodies ─────────────────────────────────────────────────────────────

@Serializable
internal data class SubscribeWebhookRequest(
    val businessId: String,
    val url: String,
    val events: List<String> = listOf("*"),
    val label: String = "",
)
