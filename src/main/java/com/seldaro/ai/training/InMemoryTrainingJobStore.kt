/*
 * Keeps training jobs, their attempts, metric rows and datasets in process memory, guarded by one
 * shared Mutex. Jobs and datasets are keyed by id, and attempts by job id plus attempt number, so
 * an upsert replaces any earlier entry under the same key. Metric rows are only appended. Methods
 * that return lists build and sort a new list on each call, so callers never iterate the live
 * maps.
 */
package com.seldaro.ai.training

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coroutine-safe in-memory [TrainingJobStore]; every operation runs under a single mutex,
 * so [update] is atomic.
 */
class InMemoryTrainingJobStore : TrainingJobStore {
    private val mutex = Mutex()
    private val jobs = LinkedHashMap<String, TrainingJobRecord>()
    private val attempts = LinkedHashMap<Pair<String, Int>, TrainingAttemptRecord>()
    private val metricRows = mutableListOf<TrainingMetricRow>()
    /**
     * Starts at 1 and is used only for appended rows without an id; rows that bring their own id
     * leave it unchanged.
     */
    private var nextMetricId = 1L
    private val datasetRows = LinkedHashMap<String, DatasetInfo>()

    override suspend fun insert(job: TrainingJobRecord) = mutex.withLock {
        // A duplicate id throws IllegalArgumentException before anything is written.
        require(job.id !in jobs) { "job ${job.id} already exists" }
        jobs[job.id] = job
    }

    override suspend fun get(id: String): TrainingJobRecord? = mutex.withLock { jobs[id] }

    override suspend fun update(
        id: String,
        mutate: (TrainingJobRecord) -> TrainingJobRecord,
    ): TrainingJobRecord? = mutex.withLock {
        // An unknown id returns null without calling mutate.
        val current = jobs[id] ?: return@withLock null
        val next = mutate(current)
        // The check runs before the write, so if it throws, the stored record is left as it was.
        require(next.id == id) { "update must not change the job id" }
        jobs[id] = next
        next
    }

    override suspend fun list(filter: JobFilter): List<TrainingJobRecord> = mutex.withLock {
        jobs.values
            .asSequence()
            .filter { filter.state == null || it.state == filter.state }
            .filter { filter.kind == null || it.kind == filter.kind }
            .filter { filter.beforeCreatedAt == null || it.createdAt < filter.beforeCreatedAt }
            // Newest first; ties on createdAt are broken by id so the order is deterministic.
            .sortedWith(compareByDescending<TrainingJobRecord> { it.createdAt }.thenByDescending { it.id })
            .take(filter.effectiveLimit)
            .toList()
    }

    override suspend fun findByIdempotencyKey(
        key: String,
        sinceMillis: Long,
    ): TrainingJobRecord? = mutex.withLock {
        // Newest record with this key created at or after sinceMillis.
        jobs.values
            .filter { it.idempotencyKey == key && it.createdAt >= sinceMillis }
            .maxByOrNull { it.createdAt }
    }

    override suspend fun upsertAttempt(attempt: TrainingAttemptRecord) = mutex.withLock {
        // A second upsert for the same job and attempt number replaces the value but keeps the
        // entry's original position in the map.
        attempts[attempt.jobId to attempt.attempt] = attempt
        Unit
    }

    override suspend fun attempts(jobId: String): List<TrainingAttemptRecord> = mutex.withLock {
        attempts.values.filter { it.jobId == jobId }.sortedBy { it.attempt }
    }

    override suspend fun appendMetrics(rows: List<TrainingMetricRow>) = mutex.withLock {
        rows.forEach { row ->
            val id = row.id ?: nextMetricId++
            metricRows += row.copy(id = id)
        }
    }

    override suspend fun metrics(jobId: String, afterStep: Long): List<TrainingMetricRow> = mutex.withLock {
        // The bound is exclusive, so afterStep = 5 returns step 6 onward. Rows with the same step
        // come out in id order.
        metricRows
            .filter { it.jobId == jobId && it.step > afterStep }
            .sortedWith(compareBy<TrainingMetricRow> { it.step }.thenBy { it.id ?: 0L })
    }

    override suspend fun upsertDataset(dataset: DatasetInfo) = mutex.withLock {
        datasetRows[dataset.id] = dataset
        Unit
    }

    override suspend fun dataset(id: String): DatasetInfo? = mutex.withLock { datasetRows[id] }

    override suspend fun datasets(): List<DatasetInfo> = mutex.withLock {
        // Jobs with equal createdAt stay in insertion order because the sort is stable.
        datasetRows.values.sortedByDescending { it.createdAt }
    }
}
