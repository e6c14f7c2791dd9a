package com.seldaro.ai.model

import kotlin.time.Instant

/**
 * Shared read-model for indexed files.
 */
interface FileEntity : Identifiable {
    /**
     * Implementers must supply every property; only content, language, size, dates and hash may be null.
     */
    val directoryId: Long
    val relativePath: String
    val fullPath: String
    val language: String?
    val sizeBytes: Int?
    val modifiedDate: Instant?
    val content: String?
    val contentHash: String?
    val lastIndexed: Instant?
}
