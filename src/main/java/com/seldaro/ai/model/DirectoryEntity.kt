/*
 * Defines the shared shape for directory records: name, path, optional bookmark bytes, last index
 * time and file count.
 */
package com.seldaro.ai.model

import kotlin.time.Instant

interface DirectoryEntity : Identifiable {
    val name: String
    val path: String
    val bookmark: ByteArray?
    val lastIndexed: Instant?
    val fileCount: Int
}
