/*
 * Keeps model test samples in a mutex-guarded list, gives each recorded sample a fresh id, returns
 * one model's samples by creation time, and stamps exported rows with a dataset id.
 */
package com.seldaro.ai.training

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * In-memory [ModelFeedbackStore]. Thread-safe via a mutex; not persistent.
 */
class InMemoryModelFeedbackStore : ModelFeedbackStore {
    private val mutex = Mutex()
    private val rows = mutableListOf<ModelTestSample>()
    private var nextId = 1L

    override suspend fun record(sample: ModelTestSample): Long = mutex.withLock {
        // Ids start at 1 and rise by one per record, replacing any id the caller's sample carried.
        val id = nextId++
        rows.add(sample.copy(id = id))
        id
    }

    override suspend fun samples(modelId: String): List<ModelTestSample> = mutex.withLock {
        // The id breaks ties between samples with equal createdAt.
        rows.filter { it.modelId == modelId }.sortedWith(compareBy({ it.createdAt }, { it.id }))
    }

    override suspend fun markExported(ids: List<Long>, datasetId: String) {
        mutex.withLock {
            // Ids with no matching row are ignored.
            val target = ids.toSet()
            for (i in rows.indices) {
                if (rows[i].id in target) {
                    rows[i] = rows[i].copy(exportedTo = datasetId)
                }
            }
        }
    }
}
