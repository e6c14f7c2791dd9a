/*
 * Implements SymbolSearchResultEntity as a data class; line span and signature default to null,
 * while both paths must be supplied.
 */
package com.seldaro.ai.model

data class SymbolSearchResult(
    override val name: String,
    override val kind: String,
    override val lineNumber: Int? = null,
    override val endLine: Int? = null,
    override val signature: String? = null,
    override val fullPath: String,
    override val relativePath: String,
) : SymbolSearchResultEntity
