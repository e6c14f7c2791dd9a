/*
 * Immutable dataset record with hash, path, row count and size; formatGuess and parentIds are
 * nullable.
 */
package com.seldaro.ai.db

data class Training_datasets(
    val id: String,
    val sha256: String,
    val path: String,
    val sourceName: String,
    val formatGuess: String?,
    val rows: Long,
    val sizeBytes: Long,
    val origin: String,
    val parentIds: String?,
    val createdAt: Long,
)
