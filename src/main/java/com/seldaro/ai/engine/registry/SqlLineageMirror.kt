/*
 * Stores local model records as lineage rows through the repository and reads them back, passing
 * every row through toRecordOrNull, so undecodable rows drop out of each list. Timestamps come
 * from nowMillis, which defaults to the system clock and can be replaced by a fixed clock.
 */
package com.seldaro.ai.engine.registry

import com.seldaro.ai.db.AppDataRepository
import kotlin.time.Clock

/**
 * [LineageMirror] backed by the lineage table of [AppDataRepository]. Rows whose
 * enum values this build cannot decode are skipped on read.
 */
class SqlLineageMirror(
    private val repository: AppDataRepository,
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : LineageMirror {

    override suspend fun upsert(record: LocalModelRecord) {
        // A single reading is used for both createdAt and updatedAt.
        val now = nowMillis()
        repository.upsertLineage(record.toLineageRow(createdAt = now, updatedAt = now))
    }

    override suspend fun markMissing(id: String) {
        repository.markLineageMissing(id, nowMillis())
    }

    override suspend fun all(): List<LocalModelRecord> =
        repository.selectLineage().mapNotNull { it.toRecordOrNull() }

    // Returns null both when no row has this id and when the stored row cannot be decoded.
    suspend fun byId(id: String): LocalModelRecord? =
        repository.selectLineageById(id)?.toRecordOrNull()

    suspend fun byParent(parentModelId: String): List<LocalModelRecord> =
        repository.selectLineageByParent(parentModelId).mapNotNull { it.toRecordOrNull() }

    suspend fun byJob(jobId: String): List<LocalModelRecord> =
        repository.selectLineageByJob(jobId).mapNotNull { it.toRecordOrNull() }
}
