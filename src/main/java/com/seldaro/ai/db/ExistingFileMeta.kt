/*
 * Full path with stored size and modified date, either of which may be null.
 */
package com.seldaro.ai.db

data class ExistingFileMeta(
    val fullPath: String,
    val sizeBytes: Long?,
    val modifiedDate: Long?
)
