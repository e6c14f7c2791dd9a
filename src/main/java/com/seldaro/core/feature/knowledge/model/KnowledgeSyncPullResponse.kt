/*
 * Serializable pull reply carrying entities, relations, a server cursor and a hasMore flag; absent
 * fields decode to their defaults.
 */
package com.seldaro.core.feature.knowledge.model

import kotlinx.serialization.Serializable

@Serializable
data class KnowledgeSyncPullResponse(
    val entities: List<KnowledgeEntity> = emptyList(),
    val relations: List<KnowledgeRelation> = emptyList(),
    val serverCursor: String = "",
    val hasMore: Boolean = false
)
