/*
 * Describes one symbol by its kind and file paths, with an optional line number and signature.
 */
package com.seldaro.ai.model

data class DeadCodeResult(
    val symbolName: String,
    val kind: String,
    val filePath: String,
    val relativePath: String,
    val lineNumber: Int?,
    val signature: String?
)
