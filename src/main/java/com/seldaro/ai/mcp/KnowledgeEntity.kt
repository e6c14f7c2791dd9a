/*
 * Serializable record of a named, typed entity with its observation strings and its created and
 * updated timestamps.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

@Serializable
data class KnowledgeEntity(
    val id: String,
    val name: String,
    val type: String,
    val observations: List<String>,
    val createdAt: Long,
    val updatedAt: Long,
)
