/*
 * Inserts one training metric row per list entry through the repository's queries, inside a
 * transaction the caller already holds; an empty list writes nothing.
 */
package com.seldaro.ai.db

import app.cash.sqldelight.SuspendingTransactionWithoutReturn
import com.seldaro.ai.training.TrainingMetricRow

private suspend fun SuspendingTransactionWithoutReturn.insertTrainingMetrics(
    repository: AppDataRepositoryImpl,
    rows: List<TrainingMetricRow>,
) {
    for (row in rows) {
        // Only attempt is converted, with toLong, to fit the query's parameter; every other field
        // is passed through unchanged.
        repository.q.insertTrainingMetric(
            jobId = row.jobId,
            attempt = row.attempt.toLong(),
            step = row.step,
            kind = row.kind,
            loss = row.loss,
            lr = row.lr,
            gradNorm = row.gradNorm,
            tokensSeen = row.tokensSeen,
            tokPerSec = row.tokPerSec,
            peakMemBytes = row.peakMemBytes,
            createdAt = row.createdAt,
        )
    }
}
