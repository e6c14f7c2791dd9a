package com.seldaro.ai.db

import com.seldaro.ai.model.CodeChunk

/**
 * Everything needed to understand a single symbol: where it's defined,
 * who calls it, what it calls, and which test files exercise it.
 */
data class SymbolContext(
    /** The chunk that defines the symbol (null if it could not be located). */
    val definitionChunk: CodeChunk?,
    /** Path of the file that defines the symbol. */
    val definitionFilePath: String?,
    /** Callers — files + lines that reference this symbol. */
    val callers: List<SymbolReference>,
    /** Symbols *this* one calls — name + kind tuples. */
    val callees: List<SymbolCallee>,
    /** Test files that likely exercise this symbol. */
    val tests: List<FilePathRef>,
)
