/*
 * Serializable push payload of entities and relations plus an optional client cursor defaulting to
 * null.
 */
package com.seldaro.core.feature.knowledge.model

import kotlinx.serialization.Serializable

@Serializable
data class KnowledgeSyncPushRequest(
    val entities: List<KnowledgeEntity> = emptyList(),
    val relations: List<KnowledgeRelation> = emptyList(),
    val clientCursor: String? = null
)
