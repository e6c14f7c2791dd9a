/*
 * Immutable row describing one listed file, including its symbol and import totals.
 */
package com.seldaro.ai.model

import kotlin.time.Instant

/**
 * Only the two paths must be supplied; counts default to zero.
 */
data class FileListResult(
    override val fullPath: String,
    override val relativePath: String,
    override val language: String? = null,
    override val sizeBytes: Int? = null,
    override val modifiedDate: Instant? = null,
    override val symbolCount: Int = 0,
    override val importCount: Int = 0
) : FileListResultEntity
