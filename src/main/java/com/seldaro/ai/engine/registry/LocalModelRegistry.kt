package com.seldaro.ai.engine.registry

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The registry of models present on this device.
 */
interface LocalModelRegistry {

    /**
     * Always holds a current list, so new collectors receive the latest snapshot at once.
     */
    val records: StateFlow<List<LocalModelRecord>>

    /** Import a model, reporting progress as it goes. */
    fun import(request: ImportRequest): Flow<ImportProgress>

    /** Re-hash a record's weights from disk. */
    fun rehash(id: String): Flow<ImportProgress>

    /** Promote a trained artifact into the registry. */
    suspend fun promoteTrained(artifact: TrainedArtifact): PromoteResult

    /**
     * Register a record for its lineage only, with no file present.
     */
    suspend fun registerLineageOnly(record: LocalModelRecord): PromoteResult

    suspend fun get(id: String): LocalModelRecord?

    suspend fun chatModels(): List<LocalModelRecord>

    /** The run-ability verdict the chat layer blocks/refuses on. */
    suspend fun checkLoadable(id: String): Loadability

    /**
     * The outcome comes back as a result value.
     */
    suspend fun remove(id: String): RemoveResult

    /** Re-stat everything; no rehash. */
    suspend fun refresh(): List<LocalModelRecord>

    /**
     * Adapters whose recorded base is absent from the library. Empty by default.
     */
    val quarantined: StateFlow<List<QuarantinedModel>>
        get() = NO_QUARANTINE

    /**
     * Implementations that keep the default all share this one flow. It is private and never
     * emitted to, so it stays an empty list.
     */
    private companion object {
        val NO_QUARANTINE: StateFlow<List<QuarantinedModel>> =
            MutableStateFlow(emptyList())
    }
}
