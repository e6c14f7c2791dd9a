/*
 * One row naming a callee, its line and the caller's file; calleeSymbolId may be null.
 */
package com.seldaro.ai.db

data class GetCalleesForSymbol(
    val calleeName: String,
    val lineNumber: Long,
    val calleeSymbolId: Long?,
    val callerFile: String
)
