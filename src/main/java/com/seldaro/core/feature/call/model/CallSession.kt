package com.seldaro.core.feature.call.model

import kotlinx.serialization.Serializable

/**
 * Call / meeting session metadata.
 */
@Serializable
data class CallSession(
    val id: String = "",
    val roomId: String = "",
    /** Cloudflare Calls sessionId. */
    val cloudflareSessionId: String = "",
    val createdBy: String = "",
    val createdAt: Long = 0L,
    val endedAt: Long? = null,
    val participantIds: List<String> = emptyList(),
    val appId: String = "",
)
