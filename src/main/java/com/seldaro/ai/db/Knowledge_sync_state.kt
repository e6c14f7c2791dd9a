/*
 * Mirrors KnowledgeSyncStateRow field for field, and only businessId is non-null here.
 */
package com.seldaro.ai.db

data class Knowledge_sync_state(
    val businessId: String,
    val serverCursor: String?,
    val lastPushAt: Long?,
    val lastPullAt: Long?,
)
