/*
 * One row naming a caller, its kind, file paths and the call line.
 */
package com.seldaro.ai.db

data class GetCallersForSymbolId(
    val callerName: String,
    val callerKind: String,
    val relativePath: String,
    val fullPath: String,
    val callLine: Long
)
