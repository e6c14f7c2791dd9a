/*
 * Carries an import's name plus an optional kind and resolved path.
 */
package com.seldaro.ai.model

data class ImportResult(
    val name: String,
    val kind: String?,
    val resolvedPath: String?
)
