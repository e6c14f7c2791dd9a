/*
 * Holds an optional size in bytes and an optional modified date, either of which may be null.
 */
package com.seldaro.ai.db

data class FileStatMeta(
    val sizeBytes: Long?,
    val modifiedDate: Long?
)
