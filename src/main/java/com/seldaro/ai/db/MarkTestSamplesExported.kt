package com.seldaro.ai.db

import app.cash.sqldelight.SuspendingTransactionWithoutReturn

/**
 * Each query binds at most 500 ids, and empty ids issue no query.
 */
private suspend fun SuspendingTransactionWithoutReturn.markTestSamplesExported(
    repository: AppDataRepositoryImpl,
    ids: List<Long>,
    datasetId: String,
) {
    // Deduplicate the ids and update them in batches of 500.
    ids.distinct().chunked(500).forEach { chunk ->
        repository.q.markTestSamplesExported(datasetId, chunk)
    }
}
