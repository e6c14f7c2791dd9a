package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingAttemptRecord
import com.seldaro.ai.training.TrainingJobRecord

class AppDataRepositoryImpl(private val database: SeldaroDatabase) : AppDataRepository {
    /**
     * Runs lock, read, mutate and write in one transaction, so an exception from mutate or the id
     * check rolls back and nothing is written.
     */
    override suspend fun updateTrainingJobAtomically(
        id: String,
        mutate: (TrainingJobRecord) -> TrainingJobRecord,
    ): TrainingJobRecord? = database.transactionWithResult {
        // Take the row lock before reading so concurrent updates serialize
        q.lockTrainingJob(id)
        
        val row = q.selectTrainingJob(id).awaitAsOneOrNull()
        val currentRecord = row?.toTrainingJobRecord()
        // A missing job returns null without calling mutate or writing anything.
        val updated = mutate(currentRecord ?: return@transactionWithResult null)
        // The write is keyed by the record's own id, so a changed id would overwrite a different
        // job's row.
        require(updated.id == id) { "update must not change the job id (${id} -> ${updated.id})" }
        writeTrainingJob(updated.toRow())
        updated
    }

    override suspend fun selectTrainingJob(id: String): TrainingJobRecord? =
        q.selectTrainingJob(id).awaitAsOneOrNull()?.toTrainingJobRecord()

    /**
     * A limit of zero or less is raised to 1. Rows that don't map to a record are dropped, so
     * fewer than limit may come back.
     */
    override suspend fun selectTrainingJobs(
        state: JobState?,
        kind: JobKind?,
        limit: Long,
        beforeCreatedAt: Long?,
    ): List<TrainingJobRecord> = q.selectTrainingJobs(
        state?.wire,
        kind?.wire,
        beforeCreatedAt,
        limit.coerceAtLeast(1),
    ).awaitAsList().mapNotNull { it.toTrainingJobRecord() }

    override suspend fun selectTrainingJobByIdempotencyKey(
        key: String,
        sinceMillis: Long,
    ): TrainingJobRecord? = q.selectTrainingJobByIdempotencyKey(key, sinceMillis)
        .awaitAsOneOrNull()
        ?.toTrainingJobRecord()

    override suspend fun insertTrainingAttempt(attempt: TrainingAttemptRecord) {
        q.insertTrainingAttempt(attempt.toRow())
    }

    override suspend fun updateTrainingAttempt(attempt: TrainingAttemptRecord) {
        writeTrainingAttempt(attempt.toRow())
    }

    /**
     * Updates first, then inserts only if no row has this attempt number. A new attempt's update
     * touches nothing, and an existing one is never inserted twice.
     */
    override suspend fun upsertTrainingAttempt(attempt: TrainingAttemptRecord) {
        val row = attempt.toRow()
        database.transaction {
            writeTrainingAttempt(row)
            val existing = q.selectTrainingAttempts(row.jobId).awaitAsList()
            if (existing.none { it.attempt == row.attempt }) {
                q.insertTrainingAttempt(row)
            }
        }
    }

    /**
     * Rewrites every column, so the row must carry full current values, not just the changed ones.
     */
    private suspend fun writeTrainingJob(row: Training_jobs) {
        q.updateTrainingJob(
            kind = row.kind, state = row.state, phase = row.phase, name = row.name,
            specJson = row.specJson, specHash = row.specHash, specVersion = row.specVersion,
            resolvedHash = row.resolvedHash, host = row.host, backend = row.backend,
            runtimeProfile = row.runtimeProfile, runDir = row.runDir, attempt = row.attempt,
            stepsDone = row.stepsDone, stepsTotal = row.stepsTotal, lastLoss = row.lastLoss,
            lastEvalLoss = row.lastEvalLoss, baselineEvalLoss = row.baselineEvalLoss,
            etaSeconds = row.etaSeconds, lastSeq = row.lastSeq, checkpointPath = row.checkpointPath,
            resumeFidelity = row.resumeFidelity, stopReason = row.stopReason,
            parkedReason = row.parkedReason, failureCode = row.failureCode,
            failureMessage = row.failureMessage, failureHint = row.failureHint,
            failureRetryable = row.failureRetryable, outputModelIds = row.outputModelIds,
            parentJobId = row.parentJobId, parentModelId = row.parentModelId,
            submittedBy = row.submittedBy, idempotencyKey = row.idempotencyKey,
            priority = row.priority,
            createdAt = row.createdAt,
            startedAt = row.startedAt, updatedAt = row.updatedAt, finishedAt = row.finishedAt,
            purgedAt = row.purgedAt, id = row.id,
        )
    }

}
