/*
 * Persists training jobs, their attempts, per-step metrics and datasets through the repository.
 * Reads, metric appends and dataset upserts go straight to the repository without taking
 * writeLock. When a job insert is refused, a follow-up lookup decides which exception to throw.
 */
package com.seldaro.ai.training.store

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.JobFilter
import com.seldaro.ai.training.TrainingAttemptRecord
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.TrainingJobStore
import com.seldaro.ai.training.TrainingMetricRow

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [TrainingJobStore] backed by the job tables of [AppDataRepository].
 *
 * Job inserts, job updates and attempt upserts are serialized by [writeLock]; [update]
 * runs its read-check-write as one locked call into the repository.
 */
internal class SqlTrainingJobStore(private val repository: AppDataRepository) : TrainingJobStore {

    /**
     * Mutex suspends waiting coroutines instead of blocking a thread, and it is not reentrant. A
     * mutate lambda passed to update that calls insert, update or upsertAttempt on this store
     * would suspend forever.
     */
    private val writeLock = Mutex()

    override suspend fun insert(job: TrainingJobRecord) {
        val inserted = writeLock.withLock { repository.insertTrainingJob(job) }
        if (inserted) return
        // The insert was refused; look the row up to tell a duplicate id from a row that was not stored.
        val existing = repository.selectTrainingJob(job.id)
        // The lookup runs after the lock is released. A non-null row means the id is taken, so
        // require throws IllegalArgumentException; a null row falls through to error, which throws
        // IllegalStateException.
        require(existing == null) { "job ${job.id} already exists" }
        error(
            "job ${job.id} was not stored: this repository does not persist training jobs, " +
                "or the id belongs to a row written by a newer version",
        )
    }

    override suspend fun get(id: String): TrainingJobRecord? = repository.selectTrainingJob(id)

    /**
     * The mutate lambda runs while writeLock is held, so it should stay short and not suspend on
     * other writers.
     */
    override suspend fun update(id: String, mutate: (TrainingJobRecord) -> TrainingJobRecord): TrainingJobRecord? =
        writeLock.withLock { repository.updateTrainingJobAtomically(id, mutate) }

    /**
     * Only the limit is converted, from effectiveLimit to Long; state, kind and beforeCreatedAt
     * are passed unchanged.
     */
    override suspend fun list(filter: JobFilter): List<TrainingJobRecord> = repository.selectTrainingJobs(
        filter.state,
        filter.kind,
        filter.effectiveLimit.toLong(),
        filter.beforeCreatedAt,
    )

    override suspend fun findByIdempotencyKey(key: String, sinceMillis: Long): TrainingJobRecord? =
        repository.selectTrainingJobByIdempotencyKey(key, sinceMillis)

    override suspend fun upsertAttempt(attempt: TrainingAttemptRecord) {
        writeLock.withLock { repository.upsertTrainingAttempt(attempt) }
    }

    override suspend fun attempts(jobId: String): List<TrainingAttemptRecord> = repository.selectTrainingAttempts(jobId)

    override suspend fun appendMetrics(rows: List<TrainingMetricRow>) {
        // An empty batch returns before touching the repository.
        if (rows.isEmpty()) return
        repository.insertTrainingMetrics(rows)
    }

    override suspend fun metrics(jobId: String, afterStep: Long): List<TrainingMetricRow> =
        repository.selectTrainingMetrics(jobId, afterStep)

    override suspend fun upsertDataset(dataset: DatasetInfo) {
        repository.upsertTrainingDataset(dataset)
    }

    override suspend fun dataset(id: String): DatasetInfo? = repository.selectTrainingDataset(id)

    override suspend fun datasets(): List<DatasetInfo> = repository.selectTrainingDatasets()
}
