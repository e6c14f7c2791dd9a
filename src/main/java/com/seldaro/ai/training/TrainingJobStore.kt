package com.seldaro.ai.training

/**
 * Persistence for training jobs, their attempts, metrics and datasets.
 */
interface TrainingJobStore {
    /** All jobs matching [filter]. */
    suspend fun list(filter: JobFilter): List<TrainingJobRecord>

    /** The job with [id], or null when there is none. */
    suspend fun get(id: String): TrainingJobRecord?

    /** A job with the idempotency [key], limited to [sinceMillis] onward, or null. */
    suspend fun findByIdempotencyKey(key: String, sinceMillis: Long): TrainingJobRecord?

    suspend fun insert(job: TrainingJobRecord)

    /** Applies [mutate] to the job and returns the updated record, or null when there is no such job. */
    suspend fun update(id: String, mutate: (TrainingJobRecord) -> TrainingJobRecord): TrainingJobRecord?

    suspend fun upsertAttempt(attempt: TrainingAttemptRecord)

    suspend fun attempts(jobId: String): List<TrainingAttemptRecord>

    suspend fun appendMetrics(rows: List<TrainingMetricRow>)

    suspend fun metrics(jobId: String, afterStep: Long): List<TrainingMetricRow>

    suspend fun upsertDataset(dataset: DatasetInfo)

    /**
     * The result is nullable, unlike [get], so callers must handle an unknown dataset id.
     */
    suspend fun dataset(id: String): DatasetInfo?

    suspend fun datasets(): List<DatasetInfo>
}
