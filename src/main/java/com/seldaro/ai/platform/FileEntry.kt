/*
 * Immutable record describing one file or directory, compared by all fields.
 */
package com.seldaro.ai.platform

/**
 * Size and modification time fall back to zero when omitted.
 */
data class FileEntry(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val sizeBytes: Long = 0,
    val lastModified: Long = 0,
)
