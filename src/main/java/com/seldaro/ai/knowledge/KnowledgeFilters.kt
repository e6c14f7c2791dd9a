package com.seldaro.ai.knowledge

import com.seldaro.ai.db.KgEntity

object KnowledgeFilters {

    /**
     * Kinds outside CURATED_KINDS are always dropped, even if listed in kinds; empty kinds or null
     * origin disables that check.
     */
    fun apply(entities: List<KgEntity>, kinds: Set<String> = emptySet(), origin: String? = null): List<KgEntity> =
        entities.filter { e ->
            KnowledgeMerge.CURATED_KINDS.contains(e.kind) &&
                (kinds.isEmpty() || e.kind in kinds) &&
                (origin == null || e.origin == origin)
        }

    /** Local rows that still need pushing (never synced, or changed since last sync). */
    fun isPendingPush(entity: KgEntity): Boolean =
        entity.origin == "local" && (entity.syncedAt == null || entity.updatedAt > entity.syncedAt)
}
