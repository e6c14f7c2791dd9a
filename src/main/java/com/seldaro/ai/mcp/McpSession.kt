package com.seldaro.ai.mcp

import kotlin.time.Instant

/**
 * Per-session record, tracked in-memory by [McpSessionRegistry].
 *
 * Hygiene policy: sessions idle past the registry's idle TTL (30 min by
 * default) are reaped on the next [McpSessionRegistry.touch] or
 * [McpSessionRegistry.reap] call. A single client may keep up to the
 * registry's per-client cap (8 by default) of sessions; the least recently
 * active ones are evicted first.
 */
data class McpSession(
    val id: String,
    val clientId: String,
    val userAgent: String?,
    val createdAt: Instant,
    val lastActivityAt: Instant,
    /** Number of times this session has been touched, including its creation. */
    val requestCount: Long
)
