/*
 * Full path with its stored content hash, which may be null.
 */
package com.seldaro.ai.db

data class ExistingFileHashes(
    val fullPath: String,
    val contentHash: String?
)
