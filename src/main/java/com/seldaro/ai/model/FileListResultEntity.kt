/*
 * Read contract for file-list rows, implemented by FileListResult.
 */
package com.seldaro.ai.model

import kotlin.time.Instant

interface FileListResultEntity {
    val fullPath: String
    val relativePath: String
    val language: String?
    val sizeBytes: Int?
    val modifiedDate: Instant?
    val symbolCount: Int
    /**
     * Both counts are non-null, unlike the language, size and date.
     */
    val importCount: Int
}
