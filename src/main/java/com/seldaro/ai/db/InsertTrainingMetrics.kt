package com.seldaro.ai.db

import app.cash.sqldelight.SuspendingTransactionWithoutReturn
import com.seldaro.ai.training.TrainingMetricRow

/**
 * Runs inside the caller's transaction, with one insert per row in list order. An empty list
 * writes nothing.
 */
private suspend fun SuspendingTransactionWithoutReturn.insertTrainingMetrics(
    repository: AppDataRepositoryImpl,
    rows: List<TrainingMetricRow>,
) {
    for (row in rows) {
        repository.q.insertTrainingMetric(
            job_id = row.jobId,
            attempt = row.attempt,
            step = row.step,
            kind = row.kind,
            loss = row.loss,
            lr = row.lr,
            grad_norm = row.gradNorm,
            tokens_seen = row.tokensSeen,
            tok_per_sec = row.tokPerSec,
            peak_mem_bytes = row.peakMemBytes,
            created_at = row.createdAt,
        )
    }
}
