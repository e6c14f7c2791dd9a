package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

/**
 * A directed relationship between two knowledge entities.
 */
@Serializable
data class KnowledgeRelation(
    val id: String,
    val fromEntity: String,
    val toEntity: String,
    val relationType: String,
    val createdAt: Long,
)
