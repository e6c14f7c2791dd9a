/*
 * Per-commit ingest counts; skipped holds the early-exit reason, null on success.
 */
package com.seldaro.ai.indexer

data class IngestResult(
    val commitSha: String,
    val entitiesCreated: Int,
    val relationsCreated: Int,
    val skipped: String?,
)
