package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.TrainingAttemptRecord
import com.seldaro.ai.training.TrainingMetricRow

class AppDataRepositoryImpl(private val database: SeldaroDatabase) : AppDataRepository {

    // ── Training attempts ─────────────────────

    private suspend fun writeTrainingAttempt(row: Training_attempts) {
        // Arguments are positional, and many share a type, so a reordering would bind the wrong
        // column without a compile error. jobId and attempt come last because they identify the
        // row.
        q.updateTrainingAttempt(
            row.rootPid, row.rootStartedAt,
            row.workerPid, row.resumedFrom,
            row.resumeFidelity, row.ingestOffset,
            row.exitCode, row.exitSignal,
            row.endState, row.startedAt,
            row.endedAt, row.jobId, row.attempt,
        )
    }

    override suspend fun selectTrainingAttempts(jobId: String): List<TrainingAttemptRecord> =
        q.selectTrainingAttempts(jobId).awaitAsList().map { it.toTrainingAttemptRecord() }

    // All metric rows are written in a single transaction.
    override suspend fun insertTrainingMetrics(rows: List<TrainingMetricRow>) {
        // An empty batch returns without opening a transaction.
        if (rows.isEmpty()) return
        // If any insert throws, the whole batch rolls back.
        database.transaction {
            for (m in rows) q.insertTrainingMetric(
                jobId = m.jobId, attempt = m.attempt.toLong(), step = m.step,
                kind = m.kind, loss = m.loss, lr = m.lr, gradNorm = m.gradNorm,
                tokensSeen = m.tokensSeen, tokPerSec = m.tokPerSec,
                peakMemBytes = m.peakMemBytes, createdAt = m.createdAt,
            )
        }
    }

    override suspend fun selectTrainingMetrics(jobId: String, afterStep: Long, kind: String): List<TrainingMetricRow> =
        q.selectTrainingMetrics(jobId, afterStep, kind).awaitAsList().map {
            // attempt is stored as Long and narrowed back to Int here, so values outside Int range
            // would wrap.
            TrainingMetricRow(
                id = it.id, jobId = it.jobId, attempt = it.attempt.toInt(),
                step = it.step, kind = it.kind, loss = it.loss, lr = it.lr,
                gradNorm = it.gradNorm, tokensSeen = it.tokensSeen,
                tokPerSec = it.tokPerSec, peakMemBytes = it.peakMemBytes,
                createdAt = it.createdAt,
            )
        }

    override suspend fun deleteTrainingMetricsForJob(jobId: String) {
        q.deleteTrainingMetricsForJob(jobId)
    }

    override suspend fun upsertTrainingDataset(dataset: DatasetInfo) {
        q.upsertTrainingDataset(dataset.toRow())
    }

    /**
     * Returns null when no dataset has this id.
     */
    override suspend fun selectTrainingDataset(id: String): DatasetInfo? =
        q.selectTrainingDataset(id).awaitAsOneOrNull()?.toDatasetInfo()

    override suspend fun selectTrainingDatasets(): List<DatasetInfo> =
        q.selectTrainingDatasets().awaitAsList().map { it.toDatasetInfo() }

    override suspend fun upsertLineage(row: LocalModelLineageRow) {
        // Arguments are positional and mostly strings, so their order must match the query's
        // column list exactly.
        q.upsertLineage(
            row.id, row.origin, row.kind, row.format,
            row.location, row.path, row.sha256,
            row.sizeBytes, row.arch, row.paramCount,
            row.quant, row.ctxLen, row.chatTemplateSha,
            row.baseRef, row.parentModelId, row.jobId,
            row.specHash, row.resolvedHash,
            row.datasetSha256, row.verification,
            row.status, row.displayName, row.createdAt,
            row.updatedAt,
        )
    }

    override suspend fun markLineageMissing(id: String, updatedAt: Long) {
        // The arguments follow the query's placeholder order, updatedAt before id, not the order
        // of this method's parameters.
        q.markLineageMissing(updatedAt, id)
    }

    override suspend fun selectLineage(): List<LocalModelLineageRow> =
        q.selectLineage().awaitAsList().map { it.toLineageRow() }

}
