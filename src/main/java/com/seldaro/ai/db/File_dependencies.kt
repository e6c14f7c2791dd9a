/*
 * Links a source file id to a target file id, under its own id.
 */
package com.seldaro.ai.db

data class File_dependencies(
    val id: Long,
    val sourceFileId: Long,
    val targetFileId: Long
)
