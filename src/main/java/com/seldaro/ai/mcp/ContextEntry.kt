package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

/**
 * Context entry belonging to a session, with its scope, category, tags and usage counters.
 */
@Serializable
data class ContextEntry(
    val id: String,
    val sessionId: String,
    val scope: String,
    val category: String,
    val content: String,
    val tags: List<String> = emptyList(),
    val status: String = "ACTIVE",
    val accessCount: Int = 0,
    val createdAt: Long,
    val updatedAt: Long,
)
