/*
 * Holds a Long id paired with a full path string.
 */
package com.seldaro.ai.db

data class FetchFileIdsAndPathsByDirectoryId(
    val id: Long,
    val fullPath: String
)
