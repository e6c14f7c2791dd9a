/*
 * Holds a named, kind-tagged entry with an optional line span and signature.
 */
package com.seldaro.ai.db

data class GetFileStructure(
    val name: String,
    val kind: String,
    val lineNumber: Long?,
    val endLine: Long?,
    val signature: String?,
)
