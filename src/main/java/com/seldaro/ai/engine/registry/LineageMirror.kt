package com.seldaro.ai.engine.registry

/**
 * Store that mirrors local model records.
 */
interface LineageMirror {
    /**
     * Inserts or updates one record.
     */
    suspend fun upsert(record: LocalModelRecord)

    /**
     * Returns all mirrored records.
     */
    suspend fun all(): List<LocalModelRecord>

    /**
     * Marks the record with the given [id] as missing.
     */
    suspend fun markMissing(id: String)
}
