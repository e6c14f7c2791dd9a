package com.seldaro.ai.knowledge

/**
 * The defaults describe a never-synced state: Idle, no error, no time, no stats.
 */
data class KnowledgeSyncState(
    val phase: SyncPhase = SyncPhase.Idle,
    val errorMessage: String? = null,
    val lastSyncAt: Long? = null,
    /** Counts from the most recent sync. */
    val lastSyncStats: KnowledgeSyncStats? = null,
)
