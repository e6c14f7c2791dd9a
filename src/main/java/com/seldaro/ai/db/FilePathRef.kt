/*
 * Pairs a file path with a relative path as one immutable value.
 */
package com.seldaro.ai.db

data class FilePathRef(
    val filePath: String,
    val relativePath: String
)
