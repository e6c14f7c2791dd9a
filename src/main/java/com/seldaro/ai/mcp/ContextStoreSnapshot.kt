/*
 * Serializable snapshot of context entries, knowledge entities and relations, with session id and
 * save time.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

/**
 * Decoded input without a version field gets 1 from its default.
 */
@Serializable
data class ContextStoreSnapshot(
    val version: Int = 1,
    val entries: List<ContextEntry>,
    val entities: List<KnowledgeEntity>,
    val relations: List<KnowledgeRelation>,
    val sessionId: String,
    val savedAt: Long,
)
