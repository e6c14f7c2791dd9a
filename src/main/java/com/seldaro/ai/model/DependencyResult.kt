/*
 * Names one file by both its full path and its relative path.
 */
package com.seldaro.ai.model

data class DependencyResult(
    val filePath: String,
    val relativePath: String
)
